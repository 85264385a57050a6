package com.uc.videomaker.widget.indicator;

import android.content.Context;
import android.widget.FrameLayout;

import com.uc.videomaker.widget.indicator.buildins.commonnavigator.CommonNavigator;

/**
 * Tab strip host: shows its navigator and hands it the pager's scroll and selection, which
 * ViewPagerHelper forwards.
 */
public class MagicIndicator extends FrameLayout {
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

    void onPageScrolled(int position, float positionOffset) {
        if (navigator != null) {
            navigator.onPageScrolled(position, positionOffset);
        }
    }

    void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }
}
