package com.uc.videomaker.widget.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import com.uc.videomaker.widget.indicator.buildins.commonnavigator.CommonNavigator;

/**
 * Tab strip host: shows its navigator and hands it the pager's scroll and selection, as the
 * pager's listener that ViewPagerHelper registers.
 */
public class MagicIndicator extends FrameLayout implements ViewPager.OnPageChangeListener {
    private CommonNavigator navigator;

    public MagicIndicator(Context context) {
        super(context);
    }

    /**
     * Replaces the previous navigator, if any.
     */
    public void setNavigator(CommonNavigator navigator) {
        this.navigator = navigator;
        removeAllViews();
        addView(navigator, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (navigator != null) {
            navigator.onPageScrolled(position, positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
