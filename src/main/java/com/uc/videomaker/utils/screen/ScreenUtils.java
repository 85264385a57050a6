/*
 * Converts dp to pixels using a given context's density, and reports the display size in pixels
 * from the application context; getWidth and getHeight return the same values as the screen
 * getters.
 */
package com.uc.videomaker.utils.screen;

import android.content.Context;
import android.util.DisplayMetrics;

import com.uc.videomaker.base.VideoMakerApplication;

/**
 * Display sizes in pixels, read from the application's resources.
 */
public class ScreenUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    public static int getWidth() {
        return getScreenWidth();
    }

    public static int getHeight() {
        return getScreenHeight();
    }

    private static DisplayMetrics getMetrics() {
        return VideoMakerApplication.getContext().getResources().getDisplayMetrics();
    }
}
