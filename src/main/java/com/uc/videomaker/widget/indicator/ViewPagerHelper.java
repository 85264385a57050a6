package com.uc.videomaker.widget.indicator;

import android.support.v4.view.ViewPager;

/**
 * Keeps a MagicIndicator in step with a ViewPager.
 */
public class ViewPagerHelper {

    /**
     * The indicator starts on the pager's current page and then follows its scrolls and
     * selections.
     */
    public static void bind(final MagicIndicator indicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indicator.onPageSelected(viewPager.getCurrentItem());
    }
}
