/*
 * Serves as the base for image sources. It keeps the item list and answers size and path lookups
 * for the grid adapter, while subclasses load items and report through ImageSourceListener.
 */
package com.uc.videomaker.business.imgselect.content;

import com.uc.videomaker.base.holder.ItemProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageSourceAdapter implements ItemProvider<ImageItem> {
  protected List<ImageItem> items = new ArrayList<>();

  protected ImageSourceListener listener;

  public ImageSourceAdapter(ImageSourceListener listener) {
    this.listener = listener;
  }

  protected abstract void onDataChanged();

  @Override
  public int size() {
    return items.size();
  }

  /**
   * Linear scan by exact string equality that returns the first match or -1. Every stored item
   * needs a non-null path.
   */
  public int indexOfPath(String path) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).path.equals(path)) {
        return i;
      }
    }
    return -1;
  }

  public interface ImageSourceListener {
    void onDataChanged();
  }
}
