package com.ix.ebadgesdk.struct;

/**
 * Describes one stored image; the image bytes in img follow the struct and are not part of it.
 */
public class ScreenObj extends BaseEPaperStruct {
    /**
     * 10 bytes. dataLen counts these 10 bytes as well as the packed image and its padding to 4
     * bytes: 16 for 3 packed bytes.
     */
    public Signed32 dataLen = new Signed32(this);
    public Signed8 imageId = new Signed8(this);
    public BitField bitmode = new BitField(this, 4);
    public BitField encode = new BitField(this, 4);
    public BitField widthOrScale = new BitField(this, 16);
    public BitField heightOrBorder = new BitField(this, 16);

    public byte[] img;
}
