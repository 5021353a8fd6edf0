package com.ix.ebadgesdk.struct;

/**
 * Places one stored image on a page.
 */
public class PageImageObj extends BaseEPaperStruct {
    public Signed8 imageId = new Signed8(this);
    /**
     * x and y share bytes: image 1 at x 100, y 200 packs as 01 64 80 0C.
     */
    public BitField x = new BitField(this, 12);
    public BitField y = new BitField(this, 11);
    public BitField invert = new BitField(this, 1);
}
