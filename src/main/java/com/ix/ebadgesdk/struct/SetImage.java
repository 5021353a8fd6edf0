package com.ix.ebadgesdk.struct;

/**
 * Follows the header of an add-image command.
 */
public class SetImage extends BaseEPaperStruct {
    /**
     * 3 bytes; one image gives 01 00 00.
     */
    public Signed8 numberOfImages = new Signed8(this);
    public BitField reserved = new BitField(this, 16);
}
