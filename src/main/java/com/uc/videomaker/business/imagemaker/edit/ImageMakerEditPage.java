/*
 * Presenter that builds an ImageMakerEditContainer with the given listener, returns it as its
 * view, and forwards show calls to showEditor.
 */
package com.uc.videomaker.business.imagemaker.edit;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

public class ImageMakerEditPage extends BasePresenter {

  private ImageMakerEditContainer container;

  public ImageMakerEditPage(Context context, ImageMakerEditContainer.EditContainerListener listener) {
    super(context);

    container = new ImageMakerEditContainer(context, listener);
  }

  /**
   * copyStr is passed as isHint, so true shows originalText as a hint rather than as editable
   * text.
   */
  public void show(int index, String originalText,boolean copyStr) {
    container.showEditor(index, originalText,copyStr);
  }

  @Override
  public View getView() {
    return container;
  }

}
