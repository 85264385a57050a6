package com.uc.videomaker.widget.indicator;

import android.support.v4.view.ViewPager;

/**
 * Keeps a MagicIndicator in step with a ViewPager.
 */
public class ViewPagerHelper {

    /**
     * The indicator starts on the pager's current page and then follows its scrolls and
     * selections. Binding again (as on each titles load) keeps one registration per indicator.
     */
    public static void bind(MagicIndicator indicator, ViewPager viewPager) {
        viewPager.removeOnPageChangeListener(indicator);
        viewPager.addOnPageChangeListener(indicator);
        indicator.onPageSelected(viewPager.getCurrentItem());
    }
}
