/*
 * Builds one thumbnail cell for the selected-images strip: a dp64 square photo at the bottom and a
 * dp16 delete icon at the top-end corner. Both views are public, so the adapter loads the photo
 * and attaches the delete click directly.
 */
package com.uc.videomaker.business.imgselect.frame;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.view.ClickUtils;

public class ImageFrameItemView extends FrameLayout {
  public ImageView photoView;
  public ImageView deleteView;

  public ImageFrameItemView(Context context) {
    super(context);
    initViews();
  }

  private void initViews() {
    photoView = new ImageView(getContext());
    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    LayoutParams photoViewLayoutParams = new LayoutParams(DimenValues.dp64, DimenValues.dp64);
    photoViewLayoutParams.gravity = Gravity.BOTTOM;
    addView(photoView, photoViewLayoutParams);

    deleteView = new ImageView(getContext());
    deleteView.setImageResource(R.drawable.select_delete_icon);
    LayoutParams deleteViewLayoutParams = new LayoutParams(DimenValues.dp16, DimenValues.dp16);
    deleteViewLayoutParams.gravity = Gravity.END;
    // In the dp80 by dp72 cell set by SelectedImageAdapter, the photo spans 0 to 64 across and 8
    // to 72 down. The icon spans 56 to 72 across and 0 to 16 down, so it overlaps the photo's
    // top-right corner.
    deleteViewLayoutParams.rightMargin = DimenValues.dp8;
    addView(deleteView, deleteViewLayoutParams);
    ClickUtils.expandTouchArea(deleteView, DimenValues.dp12);
  }

}
