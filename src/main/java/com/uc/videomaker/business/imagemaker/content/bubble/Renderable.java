/*
 * Anything that paints itself onto a given canvas, such as bubbles and their handles.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import android.graphics.Canvas;

/**
 * bubble 绘制接口
 */
public interface Renderable {
    void draw(Canvas canvas);
}
