/*
 * Presents the selected-images bar. It owns the adapter and the bar, keeps the thumbnail strip
 * visible only while paths are chosen, and on Next either opens the image maker with the chosen
 * paths or shows a toast when there are none.
 */
package com.uc.videomaker.business.imgselect.frame;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.widget.toast.ToastUtils;

import java.util.List;

public class SelectedImagesPage extends BasePresenter implements SelectedImagesBar.OnNextClickListener {

  private SelectedImageAdapter adapter;
  private SelectedImagesBar bar;

  public SelectedImagesPage(Context context, final PathRemovalListener removalListener) {
    super(context);
    // Delete taps in the strip are forwarded to the removal listener given to this page.
    adapter = new SelectedImageAdapter(new SelectedImageAdapter.RemoveListener() {
      @Override
      public void onRemove(String path) {
        removalListener.onPathRemoved(path);
      }
    });
    bar = new SelectedImagesBar(this.context, adapter, this);
  }

  @Override
  public View getView() {
    return bar;
  }

  public void addOrRemove(boolean selected, String path) {
    // The returned emptiness decides the strip's visibility, including after a refused add, which
    // reports false.
    boolean empty = adapter.updateSelection(selected, path);
    bar.setListHidden(empty);
  }

  public boolean canAddMore() {
    return adapter.canAddMore();
  }

  @Override
  public void onNextClick() {
    List<String> paths = adapter.getPaths();
    if (paths.isEmpty()) {
      ToastUtils.showToast(context, "choose at lease 1 picture");
    } else {
      // getPaths hands over the adapter's own list object rather than building a new one.
      ActivityLauncher.openImageMaker(context, paths);
    }
  }

  public interface PathRemovalListener {
    void onPathRemoved(String path);
  }
}
