/*
 * Draws one thumbnail as a centre-cropped, round-cornered image with a border view on top that
 * shows only while selected; unselected thumbnails are dimmed with a translucent black colour
 * filter, which is cleared again on selection.
 */
package com.uc.videomaker.business.imagemaker.thumbnail;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientRoundRect;

public class ImageMakerThumbnailItemView extends FrameLayout {
    private ImageView imageView;
    private GradientRoundRect border;

    public ImageMakerThumbnailItemView(Context context) {
        super(context);
        initViews();
    }

    void loadImage(String url) {
        // Glide ties the request to this view's lifecycle, and the corner rounding is applied to
        // the loaded bitmap.
        Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(DimenValues.dp4))).into(imageView);
    }

    void setSelectedState(boolean selected) {
        imageView.setColorFilter(selected ? Color.TRANSPARENT : Color.parseColor("#4c000000"));
        border.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        border = new GradientRoundRect(getContext());
        border.setCorners(-1.0F, -1.0F);
        // Added after the image, so the border draws on top of it.
        addView(border, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Starts hidden; until setSelectedState runs, the view shows neither border nor dimming.
        border.setVisibility(GONE);
    }
}
