/*
 * Converts dp to pixels as dp × densityDpi / 160; 10 dp at 320 dpi gives 20.
 */
package com.garbeto.media.ui;

import android.content.Context;

public class DensityUtil {
    /*
     * 计算dp
     */
    public static float dpToPx(float dp, Context ct) {
        return dp * (ct.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
