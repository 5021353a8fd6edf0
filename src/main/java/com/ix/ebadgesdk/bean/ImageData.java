/*
 * Turns an Android bitmap into one gray byte per pixel and can cut those grays to sixteen levels
 * by error diffusion. createFromBitmap averages each pixel's red, green and blue into a new
 * ImageData and, when asked, calls applyDither. applyDither passes the bytes, width and height to
 * the inner ImageDither, runs performDithering and swaps data for its result. The dither buffer
 * holds pending error for pixels not yet reached and output for pixels already done.
 */
package com.ix.ebadgesdk.bean;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ImageData {

    public int id;
    /**
     * Row-major gray values, one per pixel, width times height long; values above 127 read as
     * negative bytes.
     */
    public byte[] data;
    public int width;
    public int height;

    public static ImageData createFromBitmap(int id, Bitmap bmp, boolean dither) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int[] pixels = new int[bmpWidth * bmpHeight];
        bmp.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        ByteBuffer buffer = ByteBuffer.allocate(pixels.length);

        for (int i = 0; i < pixels.length; i++) {
            int dot = pixels[i];
            int red = Color.red(dot);
            int green = Color.green(dot);
            int blue = Color.blue(dot);

            // Integer division truncates before Math.round sees the value, so (10 + 10 + 11) / 3
            // gives 10; alpha is ignored.
            byte gray = (byte) Math.round((red + green + blue) / 3);
            buffer.put(gray);
        }
        byte[] imageByteArray = buffer.array();
        ImageData data = new ImageData();
        data.id = id;
        data.data = imageByteArray;
        data.width = bmp.getWidth();
        data.height = bmp.getHeight();
        if (dither) {
            data.applyDither();
        }

        return data;
    }

    /**
     * Replaces data with the dithered copy; width and height must already describe data, since the
     * dither indexes by them.
     */
    public void applyDither(){
        if(data==null){
            return;
        }

        ImageDither dither = new ImageDither(data, width, height);
        dither.performDithering();
        data = dither.getResult();
    }

    class ImageDither {
        private int width;
        private int height;
        private byte[] srcImage;
        private byte[] destImage;
        /**
         * Columns stand for horizontal offsets -2 to +2 and rows for the current, next and second
         * row; only the Floyd–Steinberg weights of 7, 3, 5 and 1 sixteenths are nonzero.
         */
        private final double[][] diffuse_matrix = {
                {0, 0, 0, 7.0 / 16, .0},
                {0, 3.0 / 16, 5.0 / 16, 1.0 / 16, .0},
                {0, 0, 0, 0, 0}};

        public ImageDither() {
            super();
        }

        public ImageDither(byte[] image, int width, int height) {
            setSourceBuffer(image, width, height);
        }

        public void setSourceBuffer(byte[] image, int width, int height) {
            int bufferSize = width * height;
            this.width = width;
            this.height = height;
            this.destImage = new byte[bufferSize];
            this.srcImage = image;
        }

        public void performDithering() {
            int LBase = 240;
            int pos = 0;
            int newp, oldp, err, tocol;
            // Slots ahead of the current pixel hold accumulated error, so they must start at zero
            // on every run.
            Arrays.fill(this.destImage, (byte) 0);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    oldp = srcImage[pos] >= 0 ? srcImage[pos] : 256 + srcImage[pos];
                    // Adding 8 before masking rounds to the nearest multiple of 16: 100 plus 8 is
                    // 108, masked to 96, leaving an error of 4.
                    tocol = oldp + destImage[pos] + 8;
                    // Caps output at level 240, so a source of 250 gives 240 and an error of 10.
                    if (tocol > LBase) {
                        newp = LBase;
                    } else if (tocol < 0) {
                        newp = 0;
                    } else {
                        newp = tocol & 0xF0;
                    }
                    // The error includes what earlier pixels pushed here. The sum is held within
                    // 0..255, so that white, above the top level, can't pile up error that
                    // wraps the signed bytes.
                    err = Math.min(Math.max(oldp + destImage[pos], 0), 255) - newp;
                    // The finished slot holds the output shifted down by 128 to fit a signed byte;
                    // later pixels only write to positions after it.
                    destImage[pos] = (byte) (newp - 128);

                    if (x < width - 1) {
                        // With err 4, the right neighbour gains round(1.75), which is 2.
                        destImage[pos + 1] += (byte) Math.round(diffuse_matrix[0][3] * err);
                    }
                    if (x < width - 2) {
                        destImage[pos + 2] += (byte) Math.round(diffuse_matrix[0][4] * err);
                    }

                    // The next row gets 3/16, 5/16 and 1/16 down-left, down and down-right; the x
                    // checks keep each target inside that row.
                    if (y < height - 1) {
                        if (x >= 2) {
                            destImage[pos + width - 2] += (byte) Math.round(diffuse_matrix[1][0] * err);
                        }

                        if (x >= 1) {
                            destImage[pos + width - 1] += (byte) Math.round(diffuse_matrix[1][1] * err);
                        }

                        destImage[pos + width] += (byte) Math.round(diffuse_matrix[1][2] * err);

                        if (x < width - 1) {
                            destImage[pos + width + 1] += (byte) Math.round(diffuse_matrix[1][3] * err);
                        }

                        if (x < width - 2) {
                            destImage[pos + width + 2] += (byte) Math
                                    .round(diffuse_matrix[1][4] * err);
                        }
                    }

                    // Row two of the matrix is all zero, so these writes add nothing.
                    if (y < height - 2) {
                        if (x >= 2) {
                            destImage[pos + 2 * width - 2] += (byte) Math
                                    .round(diffuse_matrix[2][0] * err);
                        }
                        if (x >= 1) {
                            destImage[pos + 2 * width - 1] += (byte) Math
                                    .round(diffuse_matrix[2][1] * err);
                        }

                        destImage[pos + 2 * width] += (byte) Math.round(diffuse_matrix[2][2] * err);

                        if (x < width - 1) {
                            destImage[pos + 2 * width + 1] += (byte) Math
                                    .round(diffuse_matrix[2][3] * err);
                        }

                        if (x < width - 2) {
                            destImage[pos + 2 * width + 2] += (byte) Math
                                    .round(diffuse_matrix[2][4] * err);
                        }
                    }
                    pos++;
                }
            }

            // 处理完毕后，将值从有符号范围移回（加 128）
            for (int i = 0; i < width * height; i++) {
                destImage[i] = (byte) (destImage[i] + 128);
            }
        }

        /**
         * Levels run 0 to 240 in steps of 16, stored in bytes that read negative above 127.
         */
        public byte[] getResult() {

            return destImage;
        }
    }
}
