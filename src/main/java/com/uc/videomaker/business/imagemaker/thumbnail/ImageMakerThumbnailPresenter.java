/*
 * Exposes the thumbnail container as this presenter's view and passes each selected thumbnail
 * position, unchanged, to its own listener.
 */
package com.uc.videomaker.business.imagemaker.thumbnail;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

import java.util.List;

public class ImageMakerThumbnailPresenter extends BasePresenter implements ImageMakerThumbnailContainer.ThumbnailSelectListener {
    private ImageMakerThumbnailContainer container;
    private ThumbnailListener listener;

    public ImageMakerThumbnailPresenter(Context context, List<String> paths, ThumbnailListener listener) {
        super(context);
        this.listener = listener;
        // The container gets this presenter as its select listener, so taps reach onSelected
        // below.
        container = new ImageMakerThumbnailContainer(context, paths, this);
    }

    @Override
    public void onSelected(int pos) {
        listener.onSelected(pos);
    }

    @Override
    public View getView() {
        return container;
    }

    public interface ThumbnailListener {
        void onSelected(int pos);
    }
}
