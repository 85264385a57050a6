/*
 * Acts as a source that adds no items of its own; a data-change request just tells the listener to
 * refresh. getItem reads the inherited list directly.
 */
package com.uc.videomaker.business.imgselect.content.empty;

import com.uc.videomaker.business.imgselect.content.ImageItem;
import com.uc.videomaker.business.imgselect.content.ImageSourceAdapter;

public class EmptyImageSource extends ImageSourceAdapter {
  private int mode = 1;
  private int selectedIndex = -1;
  private boolean enabled = false;

  public EmptyImageSource(ImageSourceListener listener) {
    super(listener);
  }

  @Override
  protected void onDataChanged() {
    listener.onDataChanged();
  }

  @Override
  public ImageItem getItem(int pos) {
    return items.get(pos);
  }
}
