/*
 * Close handle. Its icon square is centered on the top-left corner of the bubble's bounds, and its
 * callback removes the bubble.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 关闭按钮bubble装载
 */
public class CloseControl extends BubbleControl {

    CloseControl(Drawable icon, BubbleInfo info, RectF bounds, ActionListener callback) {
        super(icon, info, bounds, callback);
    }

    @Override
    public void draw(Canvas canvas) {
        // The icon bounds are reset on every draw, and the hit test reads them, so touches match
        // the last drawn spot.
        int left = (int) (bounds.left - Bubble.HANDLE_SIZE / 2);
        int top = (int) (bounds.top - Bubble.HANDLE_SIZE / 2);
        icon.setBounds(left, top, left + Bubble.HANDLE_SIZE, top + Bubble.HANDLE_SIZE);
        icon.draw(canvas);
    }
}
