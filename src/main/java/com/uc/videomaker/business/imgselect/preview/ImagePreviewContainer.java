/*
 * Shows one image full screen for preview, with a back button at top left, a selection toggle at
 * top right and the image filling the area below a 56dp top band. The caller pushes a path and its
 * current selection state through setImage, and Glide loads the image. Toggle taps flip the state
 * and report it to the Listener, but a new selection goes through only when the listener says more
 * can be selected; otherwise a toast is shown. The container swallows every touch, so the screen
 * underneath stays inert while the preview is up.
 */
package com.uc.videomaker.business.imgselect.preview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.widget.toast.ToastUtils;

public class ImagePreviewContainer extends FrameLayout {

    /**
     * Supplied by the owner. onPreviewClick fires from the back button, and onSelectChanged fires
     * after the toggle has already changed its own state. canSelectMore is asked only before
     * selecting, never before deselecting.
     */
    public interface Listener {
        void onPreviewClick();
        void onSelectChanged(boolean isNowSelected, String imgPath);
        boolean canSelectMore();
    }

    private ImageView stateView;
    private ImageView imageView;
    private String imagePath;
    private Listener listener;

    public ImagePreviewContainer(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    /**
     * imagePath stays null until this runs, and the toggle reports whatever path was set last, so
     * the toggle's state and the reported path come from the same call.
     */
    void setImage(String path, boolean isSelected) {
        imagePath = path;
        stateView.setSelected(isSelected);
        Glide.with(imageView).load(imagePath).into(imageView);
    }

    private void initViews() {
        setBackgroundColor(Color.parseColor("#191B25"));
        // Consume all touches so they don't reach the views underneath
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        addBackButton();
        addStateButton();
        addImageView();
    }

    private void addBackButton() {
        ImageView backButton = new ImageView(getContext());
        backButton.setImageResource(R.drawable.title_back);
        LayoutParams lp = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        lp.topMargin = lp.bottomMargin = DimenValues.dp12;
        lp.leftMargin = DimenValues.dp16;
        addView(backButton, lp);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreviewClick();
            }
        });
    }

    private void addStateButton() {
        stateView = new ImageView(getContext());
        stateView.setBackgroundResource(R.drawable.image_state_bg);
        stateView.setSelected(false);
        LayoutParams lp = new LayoutParams(DimenValues.dp24, DimenValues.dp24);
        lp.topMargin = lp.bottomMargin = DimenValues.dp16;
        lp.rightMargin = DimenValues.dp16;
        lp.gravity = Gravity.END;
        addView(stateView, lp);
        stateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deselecting is always allowed. Selecting first checks canSelectMore, so a full
                // selection leaves the toggle unselected and sends no callback.
                if(stateView.isSelected()) {
                    stateView.setSelected(false);
                    listener.onSelectChanged(false, imagePath);
                } else {
                    if(listener.canSelectMore()) {
                        stateView.setSelected(true);
                        listener.onSelectChanged(true, imagePath);
                    } else {
                        ToastUtils.showToast(getContext(), "can't select any more");
                    }
                }
            }
        });
    }

    private void addImageView() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 56dp offset clears the top row. The back button needs 32 + 12 + 12 = 56 and the
        // toggle needs 24 + 16 + 16 = 56, so the image starts just below both.
        lp.topMargin = DimenValues.dp56;
        addView(imageView, lp);
    }

}
