/*
 * Builds the crop screen layout in code. A RectangleCropImageView fills all the height above a
 * 50dp black bar that holds Cancel on the left and Done on the right. The frame is dp300 wide, and
 * its height comes from the given ratio. Both buttons forward to the CropActionListener, while
 * setCropBitmap and getShowAndCropFrame pass straight through to the image view.
 */
package com.uc.videomaker.business.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;
import com.uc.videomaker.utils.view.ClickUtils;

public class RectangleCropView extends LinearLayout {

    /**
     * The presenter implements this; both methods are called from the button clicks after the
     * fast-click check.
     */
    interface CropActionListener {

        void onCancel();

        void onDone();
    }

    private RectangleCropImageView cropImage;
    private CropActionListener listener;

    /**
     * sizeRatio is the frame's height divided by its width.
     */
    public RectangleCropView(Context context, float sizeRatio, CropActionListener listener) {
        super(context);

        this.listener = listener;
        this.initLayout(sizeRatio);
    }

    private void initLayout(float sizeRatio) {
        this.setOrientation(LinearLayout.VERTICAL);

        this.cropImage = new RectangleCropImageView(this.getContext());
        // The alpha masks make the cover and the grid lines partly transparent, while the frame
        // border stays solid white.
        this.cropImage.setCoverColor(Color.BLACK & 0x7f000000);
        this.cropImage.setFrameColor(Color.WHITE);
        this.cropImage.setLineColor(Color.WHITE & 0x7fffffff);
        this.cropImage.setBackgroundColor(Color.BLACK);

        this.cropImage.setFrameWidth(DimenValues.dp300);
        // For example, a ratio of 1.5 gives a frame height of dp300 * 1.5, truncated to an int.
        this.cropImage.setFrameHeight((int) (DimenValues.dp300 * sizeRatio));
        this.cropImage.setFrameBorderSize(DimenValues.dp2);
        this.cropImage.setLineSize(DimenValues.dp1);

        // Height 0 with weight 1 gives the image view all the height left over by the 50dp tool
        // bar.
        LinearLayout.LayoutParams cropLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0);
        cropLp.weight = 1;
        this.addView(this.cropImage, cropLp);

        FrameLayout toolsLayout = new FrameLayout(this.getContext());
        toolsLayout.setBackgroundColor(Color.BLACK);

        final TextView leftButton = new TextView(this.getContext());
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that ClickUtils.isFastClick flags is dropped before it reaches the
                // listener.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                RectangleCropView.this.listener.onCancel();
            }
        });
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setText("Cancel");
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        leftButton.setTextColor(Color.WHITE);
        leftButton.setBackground(GradientDrawables.translucentGradient(DimenValues.dp16));

        FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(DimenValues.dp98, DimenValues.dp32);
        leftLp.leftMargin = DimenValues.dp16;
        leftLp.topMargin = DimenValues.dp16;
        leftLp.bottomMargin = DimenValues.dp16;
        leftLp.gravity = Gravity.CENTER_VERTICAL;
        toolsLayout.addView(leftButton, leftLp);

        final TextView rightButton = new TextView(this.getContext());
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                // Done only notifies the presenter, which then reads the crop back from the image
                // view.
                RectangleCropView.this.listener.onDone();
            }
        });
        rightButton.setGravity(Gravity.CENTER);
        rightButton.setText("Done");
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rightButton.setTextColor(Color.WHITE);

        Drawable rightBg = GradientDrawables.gradientWithCornerRadius(
                new int[]{
                        Color.parseColor("#822DDA"),
                        Color.parseColor("#FD4117"),
                },
                DimenValues.dp16);
        rightButton.setBackground(rightBg);

        FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(DimenValues.dp98, DimenValues.dp32);
        rightLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rightLp.rightMargin = DimenValues.dp16;
        rightLp.topMargin = DimenValues.dp16;
        rightLp.bottomMargin = DimenValues.dp16;

        toolsLayout.addView(rightButton, rightLp);

        // The tool bar is a fixed 50dp tall; the buttons are vertically centered in it with 16dp
        // margins.
        this.addView(toolsLayout, LinearLayout.LayoutParams.MATCH_PARENT, DimenValues.dp50);
    }

    public void setCropBitmap(Bitmap bitmap) {
        this.cropImage.setImageBitmap(bitmap);
    }

    public RectF[] getShowAndCropFrame() {
        return this.cropImage.getShowAndCropFrame();
    }

    public void clearCropState() {

    }
}
