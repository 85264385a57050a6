/*
 * Presenter for the image maker toolbar. Back finishes the Activity. Save shows a LoadingDialog
 * and then synchronously asks the host to do its work. The host later calls hideProgress to
 * dismiss the dialog.
 */
package com.uc.videomaker.business.imagemaker.toolbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.common.dialog.LoadingDialog;

public class ToolbarView extends BasePresenter implements ToolbarLayout.ToolbarActions {

    private Dialog progressDialog;

    public interface ToolbarHost {

        void hideProgress();
    }

    private ToolbarHost host;
    private ToolbarLayout layout;

    public ToolbarView(Context context, ToolbarHost host) {
        super(context);
        this.host = host;
        layout = new ToolbarLayout(context, this);
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    public void onBack() {
        ((Activity) context).finish();
    }

    @Override
    public void showProgress() {
        // A new dialog is created on every Save, and hideProgress dismisses whichever one was
        // created last.
        progressDialog = new LoadingDialog(context);
        progressDialog.show();
        host.hideProgress();
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }
}
