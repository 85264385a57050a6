/*
 * Shared presenter logic for the work player. It owns the WorkItem built from the intent values
 * and handles the back, share and delete actions that its view reports. Subclasses supply the
 * view, the delete dialog contents and the work type used for sharing.
 */
package com.uc.videomaker.business.workplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.common.dialog.DialogConfig;
import com.uc.videomaker.common.dialog.DialogHelper;
import com.uc.videomaker.common.share.ShareLauncher;
import com.uc.videomaker.widget.toast.ToastUtils;

public abstract class WorkPlayPresenter extends BasePresenter implements WorkPlayView.ActionListener {

    protected WorkItem workItem;

    public WorkPlayPresenter(Context context, int width, int height, String filePath) {
        super(context);
        this.workItem = new WorkItem(width, height, filePath);
    }

    /**
     * Casts context to Activity, so the presenter must be built with an activity.
     */
    @Override
    public void onBackClick() {
        ((Activity) context).finish();
    }

    @Override
    public void onShareWhatsapp() {
        shareTo("com.whatsapp");
    }

    @Override
    public void onShareMore() {
        shareTo("more");
    }

    @Override
    public void onDeleteClick() {
        showDeleteDialog();
    }

    private void showDeleteDialog() {
        final Dialog dialog = DialogHelper.createDialog(context);
        // The dialog is passed into createDeleteDialog so that the subclass's button handlers can
        // dismiss it.
        DialogHelper.bindConfig(dialog, createDeleteDialog(dialog));
        dialog.show();
    }

    protected abstract DialogConfig createDeleteDialog(Dialog dialog);

    private void shareTo(String packageName) {
        try {
            new ShareLauncher.Builder()
            .setContext(context)
            .setFilePath(workItem.getFilePath())
            .setType(getWorkType())
            .setPackageName(packageName)
            .setText("")
            .build()
            .share();
        } catch (Exception e) {
            // Any failure while building or launching the share is caught, and its message is
            // shown as a toast instead of crashing.
            e.printStackTrace();
            ToastUtils.showToast(context, e.getMessage());
        }
    }

    protected abstract int getWorkType();
}
