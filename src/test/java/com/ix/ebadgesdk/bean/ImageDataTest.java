package com.ix.ebadgesdk.bean;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDataTest {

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

        assertArrayEquals(new byte[]{60, (byte) 255}, image.data);
    }

    @Test
    public void createFromBitmapDithersToSixteenLevelsWhenAsked() {
        // 120 rounds up to 128 and pushes -8 to the right; 7/16 of it gives 120 - 3, which
        // rounds down to 112 and pushes +8; white is capped at 240.
        ImageData image = ImageData.createFromBitmap(7, row(120, 120, 255), true);

        assertArrayEquals(new byte[]{(byte) 128, 112, (byte) 240}, image.data);
    }
}
