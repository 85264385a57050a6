/*
 * Turns a drag on a bubble's corner handle into scale and rotate steps sent to a
 * BubbleTransformListener. ACTION_DOWN records the start point and uses hitTest to decide whether
 * this control tracks the gesture. While tracking, each ACTION_MOVE goes to applyRotateScale,
 * which reports only the change since the previous move. A second finger lifting, or the gesture
 * ending, stops further updates until the next down.
 */
package com.uc.videomaker.business.imagemaker.content.bubble;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

class BubbleGestureHandler extends BubbleControl {

    private float downX;
    private float downY;
    private float lastTouchX;
    private float lastTouchY;
    private float lastScale;
    /**
     * Set when a pointer lifts; from then on moves are still claimed but ignored, until
     * recordDownPoint clears it.
     */
    private boolean gestureEnded = false;

    /**
     * Assigned only when the object passed to the constructor implements BubbleTransformListener.
     */
    private BubbleTransformListener listener;

    private boolean tracking = false;

    BubbleGestureHandler(
            Drawable icon,
            BubbleInfo bubbleInfo,
            RectF bound,
            Object listener) {

        super(icon, bubbleInfo, bound, listener);

        if (listener instanceof BubbleTransformListener) {
            this.listener = (BubbleTransformListener) listener;
        }
    }


    @Override
    public void draw(Canvas canvas) {

        // Centres a HANDLE_SIZE square on the bounds' bottom-right corner; with HANDLE_SIZE 48 and
        // bounds.right 300, the icon spans 276 to 324.
        final int left = (int) (bounds.right - Bubble.HANDLE_SIZE / 2);
        final int top = (int) (bounds.bottom - Bubble.HANDLE_SIZE / 2);

        icon.setBounds(left, top, left + Bubble.HANDLE_SIZE, top + Bubble.HANDLE_SIZE);
        icon.draw(canvas);

    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                recordDownPoint(event);

                // The result is also what handleTouch returns, so it tells the caller whether this
                // control claimed the touch.
                tracking = hitTest(getRotatedCenter(), event);

                break;


            case MotionEvent.ACTION_MOVE:

                // An untracked move returns false, leaving the event to other handlers.
                if(!tracking) return tracking;

                if (gestureEnded) {

                    break;
                }

                float pointX = event.getX();

                float pointY = event.getY();

                applyRotateScale(pointX, pointY);
                break;


            // tracking stays true here, so later moves are consumed but not applied.
            case MotionEvent.ACTION_POINTER_UP:
                gestureEnded = true;
                break;


            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                gestureEnded = true;

                tracking = false;

                break;
        }

        return tracking;
    }


    private void recordDownPoint(MotionEvent event) {

        downX = lastTouchX = event.getX();

        downY = lastTouchY = event.getY();

        // Starting at 1 makes the first move's scale factor equal to the raw ratio deltaS.
        lastScale = 1f;

        gestureEnded = false;
    }

    // Scale follows the touch's distance from the view origin relative to the down point;
    // rotation follows the angle change around the bounds' center since the last move.
    private void applyRotateScale(float pointX, float pointY) {

        float newLength = PointF.length(pointX, pointY);

        float oldLength = PointF.length(downX, downY);

        // Example: down at (100, 0) gives oldLength 100; a move to (120, 0) gives deltaS 1.2 and
        // scale(1.2); a further move to (150, 0) gives deltaS 1.5 and scale(1 + 1.5 - 1.2) = 1.3.
        float deltaS = newLength / oldLength;


        double degrees =
                Math.toDegrees(
                        Math.atan2(
                                pointY - bounds.centerY(),
                                pointX - bounds.centerX()));

        double lastDegrees =
                Math.toDegrees(
                        Math.atan2(lastTouchY - bounds.centerY(),
                                lastTouchX - bounds.centerX()));

        float deltaDegrees = (float) (degrees - lastDegrees);

        listener.scale(1 + (deltaS - lastScale));

        listener.rotate(deltaDegrees);


        // Storing the ratio and point makes the next move's scale and angle relative to this move,
        // not to the down point.
        lastScale = deltaS;

        lastTouchX = pointX;

        lastTouchY = pointY;

    }

}
