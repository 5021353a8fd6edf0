package com.ix.ebadgesdk.bean;

/**
 * Where a stored image is placed on a page.
 */
public class ImageConfig {

    public int imageId;
    /**
     * No range check is made here; any int may be set.
     */
    public int x;
    public int y;
    public boolean invert;
}
