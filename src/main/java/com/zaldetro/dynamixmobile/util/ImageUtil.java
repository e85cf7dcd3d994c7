package com.zaldetro.dynamixmobile.util;

import android.graphics.Bitmap;

public class ImageUtil {

    /**
     * @return the bitmap scaled to the given width, keeping its proportions; as it is while the
     * width is not known yet (a view not laid out)
     */
    public static Bitmap resize(Bitmap bitmap, int width) {
        if (width <= 0) {
            return bitmap;
        }
        int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

}
