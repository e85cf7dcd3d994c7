package com.zaldetro.dynamixmobile.util;

import android.view.View;

/**
 * Turns one view over to show another, as the two sides of a card.
 */
public class ViewFlipper {

    private static ViewFlipper instance = new ViewFlipper();

    public static ViewFlipper getInstance() {
        return instance;
    }

    /**
     * Hides from and shows to, which turns in from the side over the given duration in ms.
     */
    public void flip(View from, View to, Integer duration) {
        from.setVisibility(View.GONE);
        to.setRotationY(90);
        to.setVisibility(View.VISIBLE);
        to.animate().rotationY(0).setDuration(duration).start();
    }

}
