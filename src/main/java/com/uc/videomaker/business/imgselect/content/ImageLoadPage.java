/*
 * Presents one grid page of images. It builds a source by type, wraps it in ImageLoadAdapter and
 * ImageLoadContainer, and refreshes the grid whenever the source reports new data. onStart asks
 * the source to reload, and setItemSelected lets other parts of the picker change a cell's
 * selection by path.
 */
package com.uc.videomaker.business.imgselect.content;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.imgselect.content.empty.EmptyImageSource;
import com.uc.videomaker.business.imgselect.content.local.LocalImageSource;

public class ImageLoadPage extends BasePresenter implements ImageSourceAdapter.ImageSourceListener {
  private ImageLoadContainer container;
  private ImageSourceAdapter source;

  public ImageLoadPage(Context context, int type, ImageLoadItemView.ItemCallback callBack) {
    super(context);
    // The source is created first because the adapter reads from it, and the source reports back
    // to this page as its listener.
    source = createSource(type);
    ImageLoadAdapter adapter = new ImageLoadAdapter(source, callBack);
    container = new ImageLoadContainer(this.context, adapter);
  }

  @Override
  public void onStart() {
    super.onStart();
    source.onDataChanged();
  }

  @Override
  public View getView() {
    return container;
  }

  @Override
  public void onDataChanged() {
    container.refresh();
  }

  /**
   * Paths not held by the source are ignored. With duplicate paths, only the first match changes.
   */
  public void setItemSelected(String path, boolean select) {
    int idx = source.indexOfPath(path);
    if (idx >= 0) {
      // The item keeps the flag too, so a cell that has no holder now rebinds with it.
      source.getItem(idx).selected = select;
      container.setItemSelected(idx, select);
    }
  }

  /**
   * Type 0 gives the media-scanning local source and 1 the empty source; any other value throws.
   */
  private ImageSourceAdapter createSource(int type) {
    switch (type) {
      case 0: {
        return new LocalImageSource(this);
      }
      case 1: {
        return new EmptyImageSource(this);
      }
      default: {
        throw new RuntimeException("image load type invalid");
      }
    }
  }
}
