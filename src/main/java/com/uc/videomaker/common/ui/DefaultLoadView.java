/*
 * A loading indicator: two small circles in a frame that slide toward each other and back in an
 * endless loop. Animation follows visibility through setVisibility; it stops on detach and resumes
 * on reattach only if it was running before. Both animators are created once in the constructor
 * and are always started and cancelled together.
 */
package com.uc.videomaker.common.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.screen.ScreenUtils;

public class DefaultLoadView extends FrameLayout {

    private CircleView leftCircle, rightCircle;

    private ValueAnimator leftAnimator, rightAnimator;

    /**
     * Records across a detach whether the animation was running, so onAttachedToWindow restarts
     * only what was active.
     */
    private boolean resumeOnAttach;

    public DefaultLoadView(Context context) {
        super(context);
        addCircles();
        createAnimators();
    }

    /**
     * Only this method starts the animation, so a view that is visible from creation stays still
     * until setVisibility(VISIBLE) is called.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach && getVisibility() == VISIBLE) {
            startAnimations();
        }
        // Cleared after each attach so that a stale value is not reused on a later one.
        resumeOnAttach = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Read before stopAnimations, because cancelling makes isStarted return false.
        resumeOnAttach = leftAnimator.isStarted();
        stopAnimations();
        super.onDetachedFromWindow();
    }

    private void addCircles() {
        leftCircle = new CircleView(getContext());
        leftCircle.setColor(Color.parseColor("#822DDA"));
        FrameLayout.LayoutParams leftPRms = new LayoutParams(DimenValues.dp24, DimenValues.dp24);
        leftPRms.gravity = Gravity.CENTER_VERTICAL;
        // The margins use the screen width, not this view's width, so the circles sit around the
        // screen's center. Example: on a 1080 px screen where dp30 is 90 px and dp24 is 72 px, the
        // left circle spans 450 to 522 and the right circle spans 558 to 630.
        leftPRms.leftMargin = ScreenUtils.getScreenWidth() / 2 - DimenValues.dp30;
        addView(leftCircle, leftPRms);

        rightCircle = new CircleView(getContext());
        rightCircle.setColor(Color.parseColor("#FF4C23"));
        FrameLayout.LayoutParams rightPRms = new LayoutParams(DimenValues.dp24, DimenValues.dp24);
        rightPRms.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        rightPRms.rightMargin = ScreenUtils.getScreenWidth() / 2 - DimenValues.dp30;
        addView(rightCircle, rightPRms);
    }

    private void createAnimators() {
        // Each circle moves 36 dp toward the other and back within 1 s. With the example numbers,
        // the centers are 108 px (36 dp) apart, so at the peak the two circles trade places.
        leftAnimator = ObjectAnimator.ofFloat(leftCircle, "translationX", 0, DimenValues.dp36, 0);
        leftAnimator.setDuration(1000);
        leftAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        leftAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        rightAnimator = ObjectAnimator.ofFloat(rightCircle, "translationX", 0, -DimenValues.dp36, 0);
        rightAnimator.setDuration(1000);
        rightAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private void startAnimations() {
        leftAnimator.start();
        rightAnimator.start();
    }

    private void stopAnimations() {
        leftAnimator.cancel();
        rightAnimator.cancel();
    }

}
