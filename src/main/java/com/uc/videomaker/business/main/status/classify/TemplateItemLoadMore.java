/*
 * A loading spinner: a centred 32dp image that turns a full circle every two seconds, repeating
 * without end. Overriding setVisibility ties the animation to visibility, so it runs only while
 * the view is visible. Any other visibility state cancels it.
 */
package com.uc.videomaker.business.main.status.classify;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;

public class TemplateItemLoadMore extends FrameLayout {

    private ValueAnimator rotationAnimator;
    private ImageView imageView;

    public TemplateItemLoadMore(Context context) {
        super(context);
        initImageView();
        // The animator targets imageView, so it must be built after initImageView.
        initAnimator();
    }

    private void initImageView() {
        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.load_more);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DimenValues.dp32, DimenValues.dp32);
        layoutParams.gravity = Gravity.CENTER;
        addView(imageView, layoutParams);
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility is applied first and then the animation follows it. Both INVISIBLE and GONE
        // stop the spin.
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE) {
            startSpin();
        }else {
            stopSpin();
        }
    }

    private void initAnimator() {
        rotationAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0, 360);
        // With a linear interpolator, one turn of 360 degrees in 2000 ms gives a steady 0.18
        // degrees per millisecond.
        rotationAnimator.setDuration(2000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    private void startSpin() {
        rotationAnimator.start();
    }

    private void stopSpin() {
        // Cancel leaves the image at its current angle, and the next start begins again from 0
        // degrees.
        rotationAnimator.cancel();
    }
}
