package com.ix.ebadgesdk.struct;

/**
 * A date and time in 4 bytes; the year counts from 2000 and the month from 0.
 */
public class PaperExpiredTime extends BaseEPaperStruct {
    /**
     * 6 bits hold years 2000 to 2063. 2020-01-01 00:00:00 packs as 14040000.
     */
    public BitField year = new BitField(this, 6);
    public BitField month = new BitField(this, 4);
    public BitField day = new BitField(this, 5);
    public BitField hour = new BitField(this, 5);
    public BitField min = new BitField(this, 6);
    public BitField sec = new BitField(this, 6);
}
