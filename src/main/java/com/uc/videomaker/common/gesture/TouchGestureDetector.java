/*
 * Base for detectors that split a MotionEvent stream into an idle phase and an active phase,
 * chosen by the inProgress flag that subclasses set. It holds two copied events: currEvent is the
 * baseline a subclass installs and replaces, and prevEvent is kept by updateEvents as a copy of
 * the latest event. updateEvents also derives the time gap and pressures between baseline and
 * latest. reset recycles both copies and returns to idle.
 */
package com.uc.videomaker.common.gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class TouchGestureDetector
{
    protected final Context context;

    protected MotionEvent currEvent;
    protected MotionEvent prevEvent;
    protected float currPressure;
    protected float prevPressure;
    protected long timeDelta;
    protected boolean inProgress;

    public TouchGestureDetector(Context context)
    {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever pointer caused them.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (!inProgress)
        {
            onIdleEvent(action, event);
        }
        else
        {
            onActiveEvent(action, event);
        }

        return true;
    }

    protected void updateEvents(MotionEvent event)
    {
        // currEvent must already be set. The old copy is recycled before being replaced so the
        // pooled event is returned.
        final MotionEvent curr = currEvent;

        if (prevEvent != null) 
        {
            prevEvent.recycle();
            prevEvent = null;
        }

        prevEvent = MotionEvent.obtain(event);
        timeDelta = event.getEventTime() - curr.getEventTime();

        // Pressure is read at each event's action index, which is 0 for plain moves.
        currPressure = event.getPressure(event.getActionIndex());
        prevPressure = curr.getPressure(curr.getActionIndex());
    }
    
    protected void reset() 
    {
        if (currEvent != null) 
        {
            currEvent.recycle();
            currEvent = null;
        }
        
        if (prevEvent != null) 
        {
            prevEvent.recycle();
            prevEvent = null;
        }
        
        inProgress = false;
    }
    
    protected abstract void onIdleEvent(int action, MotionEvent event);

    protected abstract void onActiveEvent(int action, MotionEvent event);
}
