package com.uc.videomaker.common.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes; pages change only through setCurrentItem.
 */
public class ViewPagerNoScroll extends ViewPager {

    public ViewPagerNoScroll(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
