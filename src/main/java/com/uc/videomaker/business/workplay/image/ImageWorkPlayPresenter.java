/*
 * Presenter for image works. It builds an ImageWorkPlayView, reports type 0 for sharing and
 * supplies the delete dialog.
 */
package com.uc.videomaker.business.workplay.image;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.uc.videomaker.business.workplay.WorkPlayPresenter;
import com.uc.videomaker.common.dialog.DialogConfig;

public class ImageWorkPlayPresenter extends WorkPlayPresenter {

    private ImageWorkPlayView imageView;

    public ImageWorkPlayPresenter(Context context, int width, int height, String filePath) {
        super(context, width, height, filePath);
        // The view gets this presenter as its listener, so its button clicks reach the shared
        // handlers in WorkPlayPresenter.
        imageView = new ImageWorkPlayView(context, width, height, filePath, this);
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    protected DialogConfig createDeleteDialog(final Dialog dialog) {
        // OK dismisses the dialog, starts the background delete and finishes the activity at once.
        // Cancel, the back key or a touch outside only close the dialog.
        return new DialogConfig.Builder()
        .setBgImageShown(false)
        .setTitleShown(false)
        .setContentShown(true)
        .setContent("Are you sure to delete image?")
        .setYesButtonShown(true)
        .setYesButtonText("OK")
        .setYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                workItem.deleteFileAsync();
                ((Activity)context).finish();
            }
        })
        .setNoButtonShown(true)
        .setNoButtonText("Cancel")
        .setNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        })
        .setCancelable(true)
        .setCancelOnTouchOutside(true)
        .build();
    }

    @Override
    protected int getWorkType() {
        // Must match the 0 that WorkPlayActivity reads for an image work.
        return 0;
    }
}
