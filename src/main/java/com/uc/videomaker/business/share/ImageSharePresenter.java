/*
 * Share presenter for a list of images: it shows them in a gallery between the shared title bar
 * and share panel, and reports the image currently shown as the item to share.
 */
package com.uc.videomaker.business.share;

import android.content.Context;

import com.uc.videomaker.business.share.imagepager.ImageGallery;

import java.util.List;

class ImageSharePresenter extends ShareDelegate {

    private ImageGallery imageShareView;
    ImageSharePresenter(Context context, List<String> shareImagePaths) {
        super(context);
        imageShareView = new ImageGallery(context,shareImagePaths);
        container = new ShareContainer(context, topBar, imageShareView, selectPanel);
    }

    @Override
    public String getSharePath() {
        return imageShareView.getCurrentUrl();
    }

    @Override
    public int getMediaType() {
        return 0;
    }

}
