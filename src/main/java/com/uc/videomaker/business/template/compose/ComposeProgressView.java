/*
 * Title bar for the compose screen: a back button, an export button that starts hidden, and the
 * template name centred on top. Button taps pass the fast-double-click check and then go to the
 * listener. show() builds a new modal progress dialog each time. setProgress posts updates to the
 * view's thread, and the dismiss listener nulls the dialog's views so updates that arrive after
 * dismissal are dropped.
 */
package com.uc.videomaker.business.template.compose;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.GradientDrawables;
import com.uc.videomaker.utils.view.ClickUtils;

/**
 * 合成控制器视图
 * <p>
 * 负责：合成进度条显示、返回模版、导出视频.
 */
class ComposeProgressView extends FrameLayout {
    // 事件监听
    private ComposeProgressListener listener;
    // 进度条
    private Dialog dialog;
    /**
     * These point into the current dialog; they are null before the first show() and again after
     * each dismissal.
     */
    private TextView progressText;
    private ProgressBar progressBar;
    // 导出按钮
    private TextView exportButton;

    public ComposeProgressView(Context context, String templateName, ComposeProgressListener listener) {
        super(context);
        this.listener = listener;
        setupViews(templateName);
    }

    void showExportButton() {
        exportButton.setVisibility(VISIBLE);
    }

    void show() {
        // Each call builds a fresh Dialog and replaces the field, so dismiss() only reaches the
        // most recent one.
        dialog = new Dialog(getContext(), R.style.DialogTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.compose_progress);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing these makes any setProgress runnable still queued after dismissal do
                // nothing.
                progressBar = null;
                progressText = null;
            }
        });
        // The back key and outside touches cannot close the dialog, so it closes only through
        // dismiss().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // 按需重写布局
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        progressText = (TextView) dialog.findViewById(R.id.progress_text);
        // The layout's text style and container background are overridden here: black 16dp text on
        // a white rounded panel with a dp12 corner radius.
        progressText.setTextColor(getContext().getResources().getColor(R.color.text_black));
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        dialog.findViewById(R.id.composite_content).setBackgroundDrawable(
                GradientDrawables.gradientWithCornerRadius(
                        new int[]{Color.WHITE, Color.WHITE},
                        DimenValues.dp12)
        );

        // 显示
        dialog.show();
    }

    void setProgress(final int progress) {
        // post runs the update on the view's thread, so processor callbacks may call this from any
        // thread. For example, 42 sets the bar to 42 and the text to 42%.
        post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
                if (progressText != null) {
                    progressText.setText(String.valueOf(progress) + "%");
                }
            }
        });
    }

    void dismiss() {
        // Does nothing if show() has never run; dismissing an already dismissed dialog is left to
        // Dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Child order decides drawing order: the container holding the buttons comes first, and the
     * title is added to this view afterwards so it draws above them.
     */
    private void setupViews(String templateTitle) {
        FrameLayout container = createRootLayout();
        addBackButton(container);
        addExportButton(container);
        addTitle(container, templateTitle);
    }

    /**
     * 容器.填充屏幕
     */
    private FrameLayout createRootLayout() {
        FrameLayout container = new FrameLayout(getContext());
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return container;
    }

    /**
     * 回退
     */
    private void addBackButton(FrameLayout container) {
        ImageView backButton = new ImageView(getContext());
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Fast repeated taps are dropped before they reach the listener, so a double tap
                 // cannot cancel twice.
                 if (ClickUtils.isFastDoubleClick()) {
                     return;
                 }

                listener.onBackClicked();
            }
        });
        backButton.setImageResource(R.drawable.title_back);
        LayoutParams lp = new LayoutParams(DimenValues.dp32, DimenValues.dp32);
        lp.gravity = Gravity.CENTER_VERTICAL;
        container.addView(backButton, lp);
    }

    /**
     * 导出
     */
    private void addExportButton(FrameLayout container) {
        exportButton = new TextView(getContext());
        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }
                // Reaches ComposeController.onExportClicked, which also ignores taps while a
                // compose is in progress.
                listener.onExportClicked();
            }
        });
        exportButton.setBackground(GradientDrawables.gradientWithCornerRadius(
                new int[]{Color.parseColor("#822DDA"), Color.parseColor("#FD4117")}, DimenValues.dp16
        ));
        exportButton.setTextColor(Color.WHITE);
        exportButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        exportButton.setGravity(Gravity.CENTER);
        exportButton.setText("Export");
        LayoutParams lp = new LayoutParams(DimenValues.dp72, DimenValues.dp32);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        container.addView(exportButton, lp);
        // Hidden until showExportButton() is called.
        exportButton.setVisibility(GONE);// 默认隐藏
    }

    /**
     * 模版名称
     */
    private void addTitle(FrameLayout container, String templateTitle) {
        TextView titleView = new TextView(getContext());
        titleView.setText(templateTitle);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // Added to the outer view rather than the container and centred on both axes, so it can
        // overlap the buttons on narrow screens.
        addView(titleView, lp);
    }

    /**
     * Implemented by ComposeController; both methods are called on the UI thread from click
     * handlers.
     */
    interface ComposeProgressListener {
        void onBackClicked();

        void onExportClicked();
    }
}
