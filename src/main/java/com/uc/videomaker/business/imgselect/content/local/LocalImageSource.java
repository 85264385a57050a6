/*
 * Fills the item list from the device's image paths through MediaScanner, then starts a background
 * media rescan. Paths are loaded only while the list is empty, and every call also starts the scan
 * task.
 */
package com.uc.videomaker.business.imgselect.content.local;

import com.uc.videomaker.business.imgselect.content.ImageItem;
import com.uc.videomaker.business.imgselect.content.ImageSourceAdapter;
import com.uc.videomaker.common.media.MediaScanner;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

import java.util.List;

public class LocalImageSource extends ImageSourceAdapter {

  public LocalImageSource(ImageSourceListener sourceListener) {
    super(sourceListener);
  }

  @Override
  public ImageItem getItem(int pos) {
    return items.get(pos);
  }

  @Override
  protected void onDataChanged() {
    // Once items exist, later calls keep the current list instead of loading again.
    if (items.isEmpty()) {
      MediaScanner.loadImagePaths(new MediaScanner.ImagePathsCallback() {
        @Override
        public void onImagesLoaded(List<String> imagePaths) {
          for (String path : imagePaths) {
            // Each path becomes an unselected item, appended in the order the scanner returns
            // them.
            ImageItem item = new ImageItem();
            item.path = path;
            item.selected = false;
            items.add(item);
          }
          listener.onDataChanged();
        }
      });
    }
    // This task runs whether or not paths were loaded, and its results do not touch items here.
    BackgroundTask.create(new Runnable() {
      @Override
      public void run() {
        MediaScanner.scanLocalMedia();
        MediaScanner.refreshImageCache();
      }
    }).execute();
  }
}
