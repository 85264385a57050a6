/*
 * Clips the image to the view's outline, which the provider computes from the current size and the
 * oval and cornerRadius fields each time the outline is invalidated.
 */
package com.uc.videomaker.widget.roundimg;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * An ImageView clipped to rounded corners, or to an oval.
 */
public class RoundedImageView extends ImageView {
    private float cornerRadius;
    private boolean oval;

    public RoundedImageView(Context context) {
        super(context);
        // The provider reads the fields when it is called, so the setters only need to invalidate
        // the outline.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (oval) {
                    // Oval wins over cornerRadius when both are set.
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                } else {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            }
        });
        // Without this, the outline would only shape shadows and would not clip the drawing.
        setClipToOutline(true);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        // Makes the provider run again so the new radius shows.
        invalidateOutline();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidateOutline();
    }
}
