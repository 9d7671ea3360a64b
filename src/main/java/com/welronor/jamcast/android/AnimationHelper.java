package com.welronor.jamcast.android;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Builds the fade animations the views use.
 */
public class AnimationHelper {
    private static final int DEFAULT_DURATION = 300;

    public static Animation fadeIn() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(DEFAULT_DURATION);
        return animation;
    }

    public static Animation fadeOut() {
        return fadeOut(DEFAULT_DURATION);
    }

    public static Animation fadeOut(int ms) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(ms);
        return animation;
    }
}
