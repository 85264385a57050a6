package com.uc.videomaker.business.workplay.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.uc.videomaker.business.workplay.WorkPlayView;

public class ImageWorkPlayView extends WorkPlayView {

    public ImageWorkPlayView(Context context, int width, int height, String filePath, ActionListener listener) {
        super(context, width, height, filePath, listener);
    }

    @Override
    protected void setupContent(int width, int height, String filePath) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // CENTER_INSIDE shrinks large images to fit and never
        // enlarges small ones. The width and height are not used here.
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        Glide.with(getContext())
        .load(filePath)
        .into(imageView);
    }
}
