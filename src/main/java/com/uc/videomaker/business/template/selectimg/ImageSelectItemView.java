/*
 * List cell with a rounded, centre-cropped image 70dp wide and full height, 8dp corners and a
 * default avatar. A 32dp add icon sits centred on top. imageView is public so ImageSelectAdapter
 * can load images into it.
 */
package com.uc.videomaker.business.template.selectimg;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.widget.roundimg.RoundedImageView;

public class ImageSelectItemView extends FrameLayout {
    public RoundedImageView imageView;

    public ImageSelectItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // 图片
        imageView = new RoundedImageView(getContext());

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setCornerRadius(DimenValues.dp8);
        // Shown until the adapter loads an image into this view.
        imageView.setImageResource(R.drawable.default_avatar); // 设置默认图
        // Corners are rounded by radius rather than drawn as an oval.
        imageView.setOval(false);

        LayoutParams imageParams = new LayoutParams(DimenValues.dp70, ViewGroup.LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(imageView, imageParams);

        // 添加图标
        ImageView iconView = new ImageView(getContext());

        iconView.setImageResource(R.drawable.image_add);
        LayoutParams iconParams = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        iconParams.gravity = Gravity.CENTER;
        // Added after the image, so it draws above it.
        addView(iconView, iconParams);
    }
}
