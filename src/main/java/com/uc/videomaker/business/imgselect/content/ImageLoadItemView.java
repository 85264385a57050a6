/*
 * Draws one picker grid cell: a centre-cropped photo with a check mark in the top-end corner,
 * driven by its own touch handling. bindItem loads the photo through Glide and mirrors the item's
 * flag on the check mark. A tap near the mark toggles the selection, asking the callback whether
 * more may be chosen, while any other tap reports a click. Selection state is written both to the
 * ImageItem and to the check mark. setCallBack must run before any tap or setChecked call, since
 * both use the callback directly.
 */
package com.uc.videomaker.business.imgselect.content;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.utils.view.ClickUtils;
import com.uc.videomaker.widget.toast.ToastUtils;

public class ImageLoadItemView extends FrameLayout {
  private ImageView photoView;
  private ImageView checkView;
  private ImageItem imageItem;
  /**
   * Raw screen coordinates of the last ACTION_DOWN, compared at ACTION_UP to tell taps from drags
   * and to hit-test the check mark.
   */
  private float downX;
  private float downY;

  private ItemCallback callback;

  public ImageLoadItemView(Context context) {
    super(context);
    initViews();
  }

  void bindItem(ImageItem item) {
    imageItem = item;
    checkView.setSelected(imageItem.selected);
    Glide.with(getContext())
        .load(item.path)
        .into(photoView);
  }

  /**
   * Unlike a tap on the mark, this changes the selection without asking canSelectMore, and it
   * always notifies the callback.
   */
  void setChecked(boolean check) {
    imageItem.selected = check;
    checkView.setSelected(check);
    callback.onItemSelectionChanged(check, imageItem.path);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true for every action keeps this view receiving the gesture through ACTION_UP.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getRawX();
        downY = event.getRawY();
        break;
      case MotionEvent.ACTION_UP:
        // Straight-line distance in pixels between down and up, truncated to int. For example, a
        // move of (3, 4) gives 5, which counts as a tap if the system touch slop is at least 5.
        int moveDelta = (int) PointF.length(event.getRawX() - downX, event.getRawY() - downY);
        int moveThreshold = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The check-mark area is tried first, and only a tap it does not consume is reported as a
        // plain item click with the mark's current state.
        if (moveDelta <= moveThreshold && !toggleOnTap()) {
          callback.onItemClicked(checkView.isSelected(), imageItem.path);
        }
        break;
      default:
        break;
    }
    return true;
  }

  // Toggles the selection when the tap lands in an enlarged area around the check mark.
  private boolean toggleOnTap() {
    Rect checkViewBound = new Rect();
    // The global visible rect is in screen coordinates, matching the raw down position it is
    // tested against.
    checkView.getGlobalVisibleRect(checkViewBound);
    // The hit area grows more to the left and bottom, toward the photo, than to the top and right.
    checkViewBound.left -= DimenValues.dp24;
    checkViewBound.top -= DimenValues.dp12;
    checkViewBound.right += DimenValues.dp12;
    checkViewBound.bottom += DimenValues.dp24;
    if (checkViewBound.contains((int) downX, (int) downY)) {
      if (!checkView.isSelected()) {
        // Selecting is refused with a toast once the callback reports the limit, but deselecting
        // is always allowed.
        if (callback.canSelectMore()) {
          checkView.setSelected(true);
          imageItem.selected = true;
          callback.onItemSelectionChanged(true, imageItem.path);
        } else {
          ToastUtils.showToast(getContext(), "can't select any more");
        }
      } else {
        checkView.setSelected(false);
        imageItem.selected = false;
        callback.onItemSelectionChanged(false, imageItem.path);
      }
      // Returns true whether or not the state changed, so a tap inside the area never also counts
      // as a click.
      return true;
    }
    return false;
  }

  void setCallBack(ItemCallback callback) {
    this.callback = callback;
  }

  private void initViews() {
    photoView = new ImageView(getContext());
    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    addView(photoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    checkView = new ImageView(getContext());
    checkView.setBackgroundResource(R.drawable.image_state_bg);
    checkView.setSelected(false);
    LayoutParams checkViewLayoutParams = new LayoutParams(DimenValues.dp20, DimenValues.dp20);
    checkViewLayoutParams.gravity = Gravity.END;
    checkViewLayoutParams.topMargin = DimenValues.dp4;
    checkViewLayoutParams.rightMargin = DimenValues.dp4;
    addView(checkView, checkViewLayoutParams);
    ClickUtils.expandTouchArea(checkView, DimenValues.dp36);
  }


  /**
   * canSelectMore gates only taps on the check mark; setChecked does not consult it.
   */
  public interface ItemCallback {
    void onItemSelectionChanged(boolean selected, String path);

    void onItemClicked(boolean selected, String path);

    boolean canSelectMore();
  }
}
