/*
 * Builds an ImageSelectAdapter and an ImageSelectView around it; setImages replaces the list and
 * updates the hint with the list's size.
 */
package com.uc.videomaker.business.template.selectimg;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

import java.util.List;

/**
 * 展示选择图片的列表
 */
public class ImageSelectPresenter extends BasePresenter {
    private ImageSelectAdapter adapter;
    private ImageSelectView view;

    public ImageSelectPresenter(Context context, ImageSelectListener listener) {
        super(context);
        adapter = new ImageSelectAdapter(listener);
        view = new ImageSelectView(context, adapter);
    }

    public void setImages(List<String> selectedImages) {
        adapter.setItems(selectedImages);
        // The hint count is the number of images passed, e.g. 3 paths give 3.
        view.updateHint(selectedImages.size());
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Public name for the adapter's listener type, so callers outside the package can implement
     * it.
     */
    public interface ImageSelectListener extends ImageSelectAdapter.ItemSelectListener {

    }
}
