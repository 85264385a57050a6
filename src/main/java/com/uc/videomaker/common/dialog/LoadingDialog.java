/*
 * Shows the loading layout in a centred 64dp square window with a dark overlay background. An
 * outside tap does not close it.
 */
package com.uc.videomaker.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.DialogTransparent);

        // The layout is inflated with no parent, so its root layout params are dropped, and the
        // window size is set explicitly below.
        FrameLayout content = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        content.setBackground(GradientDrawables.darkOverlay());

        setContentView(content);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = DimenValues.dp64;
        params.height = DimenValues.dp64;
        getWindow().setAttributes(params);

        // Back still cancels the dialog, because Dialog is cancelable by default.
        setCanceledOnTouchOutside(false);
    }
}
