/*
 * Base for a bubble's handle buttons. Each control shares the bubble's bounds and info, and tracks
 * whether a press began on its icon. The icon is enlarged by 24dp for hit testing, and its center
 * is rotated to match the bubble. On release, the callback fires if it is an ActionListener.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.uc.videomaker.common.dimen.DimenValues;

/**
 * 气泡上控制按钮的基类
 */
abstract class BubbleControl implements Renderable {

    Drawable icon;
    private BubbleInfo info;
    private Object callback;

    RectF bounds;
    private Matrix matrix;

    private boolean pressed = false;

    BubbleControl(Drawable icon, BubbleInfo info, RectF bounds, Object callback) {
        this.icon = icon;
        this.info = info;
        this.bounds = bounds;
        this.callback = callback;
        this.matrix = new Matrix();
    }

    /**
     * Returns true while a press that hit the icon is in progress and on the release that fires,
     * so the bubble asks no further handles. A callback that is not an ActionListener still claims
     * presses but fires nothing here.
     */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = hitTest(getRotatedCenter(), event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed && callback instanceof ActionListener) {
                    ((ActionListener) callback).onAction();
                    pressed = false;
                    return true;
                }
                break;
        }

        return pressed;
    }

    float[] getRotatedCenter() {
        matrix.reset();
        matrix.postRotate(info.rotation, bounds.centerX(), bounds.centerY());
        // Icon bounds are those set by the last draw, in unrotated coordinates. Rotating about the
        // bubble's center maps them to where the icon shows on screen.
        float[] src = new float[]{icon.getBounds().centerX(), icon.getBounds().centerY()};
        float[] dst = new float[]{0, 0};
        matrix.mapPoints(dst, src);

        return dst;
    }

    boolean hitTest(float[] center, MotionEvent event) {
        int sizeExtra = DimenValues.dp24;
        int size = icon.getBounds().width() + sizeExtra;
        int height = icon.getBounds().height() + sizeExtra;

        return event.getX() > center[0] - size / 2
                && event.getX() < center[0] + height / 2
                && event.getY() > center[1] - height / 2
                && event.getY() < center[1] + height / 2;
    }
}
