/*
 * Feeds image items from an ItemProvider into a RecyclerView as square ImageLoadItemView cells.
 * The cell edge is computed once from the screen width. Each bind hands the cell its item and the
 * shared callback, and the item count always mirrors the provider's size.
 */
package com.uc.videomaker.business.imgselect.content;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.uc.videomaker.base.holder.ItemProvider;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.ItemViewHolder;
import com.uc.videomaker.utils.screen.ScreenUtils;

class ImageLoadAdapter extends RecyclerView.Adapter {
  private ItemProvider<ImageItem> source;
  private ImageLoadItemView.ItemCallback listener;
  private int itemSize;

  ImageLoadAdapter(ItemProvider<ImageItem> source, ImageLoadItemView.ItemCallback listener) {
    this.source = source;
    this.listener = listener;
    // Three columns share the screen width minus two dp3 gaps. For example, a width of 1080 with
    // dp3 at 9 gives (1080 - 18) / 3 = 354 pixels, with integer division dropping any remainder.
    itemSize = (ScreenUtils.getScreenWidth() - DimenValues.dp3 * 2) / 3;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ImageLoadItemView itemView = new ImageLoadItemView(parent.getContext());
    itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
    return new ItemViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ImageItem item = source.getItem(position);
    ImageLoadItemView itemView = (ImageLoadItemView) holder.itemView;
    // The callback is set on every bind because a recycled cell may come from another position,
    // and taps on the cell call it.
    itemView.setCallBack(listener);
    itemView.bindItem(item);
  }

  @Override
  public int getItemCount() {
    return source.size();
  }
}
