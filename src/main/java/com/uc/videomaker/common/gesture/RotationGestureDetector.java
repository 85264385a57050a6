/*
 * Turns a two-pointer touch stream into rotation callbacks. While idle, a second pointer going
 * down snapshots the event as the baseline and starts the gesture through the listener, unless a
 * pointer sits near a screen edge; in that case later moves re-check the edge. While active, moves
 * refresh the spans so the listener can read getRotationDegrees, and a pointer going up or a
 * cancel finishes the gesture. reset clears all state for the next gesture.
 */
package com.uc.videomaker.common.gesture;

import android.content.Context;
import android.view.MotionEvent;

public class RotationGestureDetector extends MultiTouchGestureDetector
{
    private boolean edgeTouched;

    private final Listener listener;

    public RotationGestureDetector(Context context, Listener listener)
    {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onIdleEvent(int action, MotionEvent event)
    {
        switch (action)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Resetting first recycles a stale gesture's events. The copied event becomes the
                // baseline, so both spans computed by updateEvents are identical and the angle
                // reads 0 until a move arrives.
                reset();
                currEvent = MotionEvent.obtain(event);
                timeDelta = 0;
                updateEvents(event);
                edgeTouched = touchesEdge(event);

                if (!edgeTouched)
                {
                    // The listener's answer decides whether the detector goes active. If it
                    // declines, edgeTouched is already false, so later moves do not retry; only
                    // another pointer-down can start a gesture.
                    inProgress = listener.onRotationStart(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Edge-blocked gestures are re-checked on every move while the pointer-down
                // baseline is kept. Once the gesture starts, the first angle is therefore measured
                // from where the pointers first landed.
                if (edgeTouched)
                {
                    edgeTouched = touchesEdge(event);
                    if (!edgeTouched)
                    {
                        inProgress = listener.onRotationStart(this);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (edgeTouched)
                {

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActiveEvent(int action, MotionEvent event)
    {
        switch (action)
        {
            case MotionEvent.ACTION_POINTER_UP:
                // Refreshes the spans from the lifting event, which still contains the departing
                // pointer, so onRotationEnd can read a final angle.
                updateEvents(event);
                if (!edgeTouched)
                {
                    listener.onRotationEnd(this);
                }
                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                updateEvents(event);

                // Moves are reported only while pressure stays above 67% of the baseline's. For
                // example, 0.5 against 0.8 gives 0.625 and is skipped. A zero baseline with
                // nonzero current pressure gives infinity and passes, while 0 over 0 is NaN and
                // fails.
                if (currPressure / prevPressure > 0.67f)
                {
                    if (listener.onRotate(this))
                    {
                        // The baseline advances only when the listener consumes the move. After a
                        // declined move, the angle keeps growing from the older baseline.
                        currEvent.recycle();
                        currEvent = MotionEvent.obtain(event);
                    }
                }
                break;
                
            case MotionEvent.ACTION_CANCEL:
                if (!edgeTouched)
                {
                    listener.onRotationEnd(this);
                }
                
                reset();
                break;
            default:
                break;
        }
    }

    @Override
    protected void reset() 
    {
        super.reset();
        edgeTouched = false;
    }
    
    public float getRotationDegrees()
    {
        // Returns the angle in degrees from the baseline span to the current one. Baseline (100,
        // 0) and current (0, 100) give (0 - π/2)·180/π = -90, so a clockwise turn on screen, where
        // y grows downwards, comes out negative. Nothing wraps the result, so it can fall anywhere
        // between -360 and 360.
        return (float) ((Math.atan2(prevSpanY, prevSpanX) - Math.atan2(currSpanY, currSpanX)) * 180 / Math.PI);
    }

    public interface Listener
    {
        boolean onRotationStart(RotationGestureDetector detector);
        boolean onRotate(RotationGestureDetector detector);
        void onRotationEnd(RotationGestureDetector detector);
    }
}
