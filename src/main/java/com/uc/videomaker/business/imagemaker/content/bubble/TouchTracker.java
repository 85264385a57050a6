/*
 * Remembers where a press began and calls a release a tap when it ends within the system touch
 * slop of that point.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.uc.videomaker.base.VideoMakerApplication;

/**
 *bubble 手势判断器判断工具类
 */
class TouchTracker {

    private float downX;
    private float downY;

    void recordDown(MotionEvent event) {
        this.downX = event.getX();
        this.downY = event.getY();
    }

    boolean isTap(MotionEvent event) {
        // The distance is truncated to an int before comparing. For example, a move of 8.9 px
        // counts as 8 and passes a slop of 8.
        int length = (int) PointF.length(event.getX() - downX, event.getY() - downY);
        int touchSlop = ViewConfiguration.get(VideoMakerApplication.getAppContext()).getScaledTouchSlop();
        return length <= touchSlop;
    }
}
