package com.zaldetro.dynamixmobile.util;

import android.graphics.Bitmap;

public class ImageUtil {

    /**
     * @return the bitmap scaled to the given width, keeping its proportions
     */
    public static Bitmap resize(Bitmap bitmap, int width) {
        int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

}
