/*
 * Checks how ImageData.createFromBitmap turns a bitmap into one gray byte per pixel, both
 * unchanged and dithered to 16 levels. The single-row test traces each pixel's rounding and pushed
 * error by hand. The 8 by 8 test checks that the average tone survives dithering and that white
 * stays at the top level.
 */
package com.ix.ebadgesdk.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDataTest {

    /**
     * All three RGB channels are set to the same value, so each given gray is the pixel's value
     * before conversion.
     */
    private static Bitmap row(int... grays) {
        Bitmap bitmap = Bitmap.createBitmap(grays.length, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < grays.length; x++) {
            bitmap.setPixel(x, 0, Color.rgb(grays[x], grays[x], grays[x]));
        }
        return bitmap;
    }

    @Test
    public void createFromBitmapGivesOneGrayBytePerPixel() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(30, 60, 90));
        bitmap.setPixel(1, 0, Color.WHITE);

        ImageData image = ImageData.createFromBitmap(7, bitmap, false);

        // Without dithering, rgb(30, 60, 90) gives 60 and white gives 255; neither is rounded to a
        // multiple of 16.
        assertArrayEquals(new byte[]{60, (byte) 255}, image.data);
    }

    @Test
    public void createFromBitmapDithersToSixteenLevelsWhenAsked() {
        // 120 rounds up to 128 and pushes -8 to the right; 7/16 of it gives 120 - 3, which
        // rounds down to 112 and pushes +5; white is capped at 240.
        ImageData image = ImageData.createFromBitmap(7, row(120, 120, 255), true);

        assertArrayEquals(new byte[]{(byte) 128, 112, (byte) 240}, image.data);
    }

    @Test
    public void ditherCarriesPushedErrorOnAndKeepsWhiteAtTheTopLevel() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(12, 12, 12));
        int sum = 0;
        for (byte gray : ImageData.createFromBitmap(7, bitmap, true).data) {
            // & 0xFF reads each level unsigned, because levels 128 to 240 are negative as Java
            // bytes.
            sum += gray & 0xFF;
        }
        // Flat 12 mixes 0 and 16 to keep its tone; dropping the pushed error rounds it all to 16.
        assertEquals(12.75, sum / 64.0, 0.01);

        bitmap.eraseColor(Color.WHITE);
        byte[] white = new byte[64];
        Arrays.fill(white, (byte) 240);
        // Each of the 64 white pixels must come out as 240, the highest level, wherever the pushed
        // error lands.
        assertArrayEquals(white, ImageData.createFromBitmap(7, bitmap, true).data);
    }
}
