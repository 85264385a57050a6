/*
 * Holds the ordered list of chosen image paths, capped at seven, and shows them as thumbnail cells
 * in a horizontal strip. updateSelection adds or removes a path on behalf of the grid. A delete
 * tap on a cell tells RemoveListener and also removes the path here. getPaths returns the backing
 * list object itself.
 */
package com.uc.videomaker.business.imgselect.frame;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

class SelectedImageAdapter extends RecyclerView.Adapter {
  private List<String> paths = new ArrayList<>();

  private RemoveListener sourceAdapter;

  SelectedImageAdapter(RemoveListener sourceAdapter) {
    this.sourceAdapter = sourceAdapter;
  }

  /**
   * This is the same cap of seven that updateSelection enforces. Callers use it to decide whether
   * to allow another selection.
   */
  boolean canAddMore() {
    return getItemCount() < 7;
  }

  // Returns whether the selection is empty afterwards.
  boolean updateSelection(boolean selected, String path) {
    if (selected) {
      // An add at the cap leaves the list unchanged and returns false, meaning not empty, since
      // seven paths are already held.
      if (paths.size() >= 7) {
        return false;
      }
      paths.add(path);
      notifyItemInserted(paths.size() - 1);
    } else {
      // List.remove drops only the first equal path, and a path that is not present changes
      // nothing.
      removePath(path);
    }
    return paths.isEmpty();
  }

  List<String> getPaths() {
    return paths;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ImageFrameItemView frameItemView = new ImageFrameItemView(parent.getContext());
    frameItemView.setLayoutParams(new ViewGroup.LayoutParams(DimenValues.dp80, DimenValues.dp72));
    return new ItemViewHolder(frameItemView);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ImageFrameItemView frameItemView = (ImageFrameItemView) holder.itemView;
    // The path is captured at bind time, so the click removes the path this cell showed when
    // bound.
    final String path = paths.get(position);
    Glide.with(frameItemView).load(path).into(frameItemView.photoView);
    frameItemView.deleteView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener runs before the local removal.
        sourceAdapter.onRemove(path);
        removePath(path);
      }
    });
  }

  @Override
  public int getItemCount() {
    return paths.size();
  }

  private void removePath(String path) {
    paths.remove(path);
    notifyDataSetChanged();
  }

  interface RemoveListener {
    void onRemove(String path);
  }
}
