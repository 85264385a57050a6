/*
 * Hosts a three-column vertical staggered grid for the image picker and lets callers refresh it or
 * change one cell's selection. The grid is built once in the constructor with the supplied
 * adapter, and both refresh and setItemSelected read that adapter back from the list.
 */
package com.uc.videomaker.business.imgselect.content;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.FrameLayout;

import com.uc.videomaker.common.ui.TripleColumnDecoration;

public class ImageLoadContainer extends FrameLayout {
  private RecyclerView recyclerView;

  public ImageLoadContainer(Context context, RecyclerView.Adapter adapter) {
    super(context);
    setupRecyclerView(adapter);
  }

  public void refresh() {
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  /**
   * When the cell is on screen, setChecked updates the item and the check mark and fires the
   * cell's selection callback.
   */
  public void setItemSelected(int index, boolean select) {
    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(index);
    // When no holder comes back, the item is marked changed so it rebinds later; no selection callback fires.
    if (vh != null) {
      ImageLoadItemView itemView = (ImageLoadItemView) vh.itemView;
      itemView.setChecked(select);
    } else {
      recyclerView.getAdapter().notifyItemChanged(index);
    }
  }

  private void setupRecyclerView(RecyclerView.Adapter adapter) {
    setBackgroundColor(Color.parseColor("#191B25"));
    // Three columns match the three-way split of screen width that ImageLoadAdapter uses for its
    // cell size.
    int columnCount = 3;

    recyclerView = new RecyclerView(getContext());
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL));
    // Fixed size lets the list skip re-measuring itself when its content changes, since it always
    // fills this frame.
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new TripleColumnDecoration());
    addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }
}
