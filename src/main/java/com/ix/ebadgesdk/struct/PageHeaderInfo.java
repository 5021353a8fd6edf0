package com.ix.ebadgesdk.struct;

/**
 * Follows the header of an add-page command.
 */
public class PageHeaderInfo extends BaseEPaperStruct {
    /**
     * bkg takes the low nibble of the first byte and numberOfImg the high one: page 1 with one
     * image gives 10 01 00.
     */
    public BitField bkg = new BitField(this, 4);
    public BitField numberOfImg = new BitField(this, 4);
    public Signed8 pageId = new Signed8(this);
    public Signed8 timeout = new Signed8(this);
}
