/*
 * A thin presenter around ImagePreviewContainer: it builds the container with the caller's
 * listener, exposes it as the presenter's view and passes setImage straight through.
 */
package com.uc.videomaker.business.imgselect.preview;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

public class ImagePreviewPresenter extends BasePresenter {

    private ImagePreviewContainer container;

    public ImagePreviewPresenter(Context context, ImagePreviewContainer.Listener listener) {
        super(context);
        container = new ImagePreviewContainer(context, listener);
    }

    @Override
    public View getView() {
        return container;
    }

    public void setImage(String path, boolean isSelected) {
        container.setImage(path, isSelected);
    }

}
