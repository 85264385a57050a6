/*
 * Adds two-finger geometry on top of the base detector's event bookkeeping. updateEvents extends
 * the base update by measuring the vector from the first pointer to the second, in both the stored
 * baseline event and the incoming one, so subclasses can compare them. touchesEdge converts the
 * first two pointers to screen coordinates and reports whether either lies within the system edge
 * slop of the display bounds. The base update and the span reads both require currEvent to be set
 * first, and subclasses decide when to call them from their idle and active handlers.
 */
package com.uc.videomaker.common.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class MultiTouchGestureDetector extends TouchGestureDetector
{
    /**
     * Spans are vectors from pointer 0 to pointer 1. The prev values come from the stored
     * currEvent baseline, and the curr values come from the event being processed.
     */
    protected float prevSpanX;
    protected float prevSpanY;
    protected float currSpanX;
    protected float currSpanY;
    
    private float lastFocusX;
    private float lastFocusY;
    
    private float maxX;
    private float maxY;

    private final float edgeSlop;

    public MultiTouchGestureDetector(Context context)
    {
        super(context);

        final ViewConfiguration config = ViewConfiguration.get(context);
        edgeSlop = config.getScaledEdgeSlop();
    }

    @Override
    protected void updateEvents(MotionEvent event)
    {
        // This must run while currEvent still holds the baseline. Both events need at least two
        // pointers for the getX(1) and getY(1) reads below.
        super.updateEvents(event);

        final MotionEvent prev = currEvent;
        
        lastFocusX = -1;
        lastFocusY = -1;
        
        float px0 = prev.getX(0);
        float py0 = prev.getY(0);
        float px1 = prev.getX(1);
        float py1 = prev.getY(1);
        
        prevSpanX = px1 - px0;
        prevSpanY = py1 - py0;
        
        float cx0 = event.getX(0);
        float cy0 = event.getY(0);
        float cx1 = event.getX(1);
        float cy1 = event.getY(1);
        
        currSpanX = cx1 - cx0;
        currSpanY = cy1 - cy0;
    }

    protected static float getAdjustedX(MotionEvent event, int index)
    {
        // Converts view-local coordinates to screen coordinates using pointer 0's offset, so every
        // pointer is assumed to share that offset. An index past the pointer count yields 0.
        float offset = event.getRawX() - event.getX();
        if (index < event.getPointerCount()) {
            return event.getX(index) + offset;
        }
        return 0f;
    }
    
    protected static float getAdjustedY(MotionEvent event, int index)
    {
        float offset = event.getRawY() - event.getY();
        if (index < event.getPointerCount()) {
            return event.getY(index) + offset;
        }
        return 0f;
    }
    
    protected boolean touchesEdge(final MotionEvent event)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Bounds are recomputed from the current display metrics on each call. For example, width
        // 1080 and edgeSlop 24 give maxX 1056, so a pointer at raw x 1060 or at x 20 counts as
        // near the edge.
        maxX = metrics.widthPixels - edgeSlop;
        maxY = metrics.heightPixels - edgeSlop;

        final float edgeSlop = this.edgeSlop;
        final float maxX = this.maxX;
        final float maxY = this.maxY;
        
        final float x0 = event.getRawX();
        final float y0 = event.getRawY();
        
        // With only one pointer, x1 and y1 are 0, which is below any positive edgeSlop, so the
        // check then reports an edge touch.
        final float x1 = getAdjustedX(event, 1);
        final float y1 = getAdjustedY(event, 1);

        boolean p0 = false;
        boolean p1 = false;
        
        p0 = x0 < edgeSlop || y0 < edgeSlop || x0 > maxX || y0 > maxY;
        p1 = x1 < edgeSlop || y1 < edgeSlop || x1 > maxX || y1 > maxY;

        // The net result is p0 || p1: an edge touch by either of the first two pointers blocks the
        // gesture.
        if (p0 && p1) return true;
        if (p0) return true;
        return p1;
    }
    
    @Override
    protected abstract void onIdleEvent(int action, MotionEvent event);
    @Override
    protected abstract void onActiveEvent(int action, MotionEvent event);
}
