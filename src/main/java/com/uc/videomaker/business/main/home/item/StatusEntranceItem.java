/*
 * Shows a fixed entrance image as wide as the screen minus dp8 on each side and one fifth of that
 * width in height.
 */
package com.uc.videomaker.business.main.home.item;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.screen.ScreenUtils;

public class StatusEntranceItem extends FrameLayout {

    private ImageView imageView;

    public StatusEntranceItem(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.status_entrance);
        int imageWidth = ScreenUtils.getScreenWidth() - DimenValues.dp8 * 2;
        // Integer division: for example, a 1032 px width gives a 206 px height. The margins space
        // the image from the list's top and from the next row.
        int imageHeight = imageWidth / 5;
        LayoutParams lp = new LayoutParams(imageWidth, imageHeight);
        lp.topMargin = DimenValues.dp16;
        lp.bottomMargin = DimenValues.dp8;
        lp.leftMargin = lp.rightMargin = DimenValues.dp8;
        addView(imageView, lp);
    }
}
