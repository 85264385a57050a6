/*
 * An overlay that rounds an item's corners by painting white over the area outside a rounded
 * rectangle and drawing a thin light outline. The rounded rectangle is cached and rebuilt after
 * each layout. If clipping throws during a draw, the view switches for the rest of its life to
 * drawing a plain rectangular outline.
 */
package com.uc.videomaker.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.common.dimen.DimenValues;

public class RoundItemMask extends View {

    /**
     * Cleared permanently after a clip failure in onDraw.
     */
    private boolean clipEnabled = true;

    private float radius = DimenValues.dp8;

    private Paint strokePaint;
    private RectF bounds;
    private Path clipPath;

    public RoundItemMask(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Takes effect on the next draw; the cached bounds do not depend on the radius, so no reset is
     * needed.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    private void initPaint() {
        clipPath = new Path();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.parseColor("#f3f2f2"));
        strokePaint.setStrokeWidth(DimenValues.dp0_5);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Dropping the cache makes getRect rebuild it with the new size on the next draw.
        bounds = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!clipEnabled) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), strokePaint);
        } else {
            canvas.drawRoundRect(getRect(), radius, radius, strokePaint);
            // save and restore limit both clips to this block; restore still runs after an
            // exception is caught.
            canvas.save();
            try {
                clipPath.reset();
                clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                // The first clip limits drawing to the view's bounds; the second, with DIFFERENCE,
                // removes the rounded rectangle, leaving only the four corner areas for the white
                // fill.
                canvas.clipPath(clipPath);
                clipPath.reset();
                clipPath.addRoundRect(getRect(), radius, radius, Path.Direction.CW);
                canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
                canvas.drawPath(clipPath, strokePaint);
                canvas.drawColor(Color.WHITE); // fill the area outside the rounded corners with white
            } catch (Exception e) {
                clipEnabled = false;
                ThrowableExtension.printStackTrace(e);
            }
            canvas.restore();
        }
    }

    /**
     * Built lazily from the current size; if called before layout, it caches a 0 by 0 rect until
     * the next onLayout.
     */
    private RectF getRect() {
        if (bounds == null) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
        }
        return bounds;
    }

}
