/*
 * Full-size overlay for template downloads that shows either a centred 120dp progress view with a
 * percentage label or a DefaultErrorView whose retry forwards to a RetryListener. Both start
 * hidden, so nothing shows until the first call. showProgress and showError each show one and hide
 * the other.
 */
package com.uc.videomaker.business.template.download;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.uc.videomaker.R;
import com.uc.videomaker.common.dimen.DimenValues;
import com.uc.videomaker.common.ui.DefaultErrorView;

/**
 * 下载时展示的内容的布局，包含进度条和下载失败view。
 */
public class DownloadLayout extends FrameLayout {
    private FrameLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private DefaultErrorView errorView;

    private RetryListener retryListener;

    public DownloadLayout(Context context, RetryListener retryListener) {
        super(context);
        this.retryListener = retryListener;
        initViews();
    }

    /**
     * Expects 0 to 100 as DownloadController reports it; the label is the number plus "%", so 42
     * shows "42%".
     */
    void showProgress(int progress) {
        progressLayout.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    void showError() {
        errorView.setVisibility(VISIBLE);
        progressLayout.setVisibility(GONE);
    }

    private void initViews() {
        // 进度条
        FrameLayout progressContainer = new FrameLayout(getContext());

        // Inflated without a parent; the layout's root must be a FrameLayout for this cast to
        // succeed.
        progressLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.progress, null);

        progressBar = progressLayout.findViewById(R.id.progress_bar);
        progressText = progressLayout.findViewById(R.id.progress_text);

        LayoutParams layoutParams = new LayoutParams(DimenValues.dp120, DimenValues.dp120);
        layoutParams.gravity = Gravity.CENTER;
        progressContainer.addView(progressLayout, layoutParams);

        addView(progressContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // ErrorView
        errorView = new DefaultErrorView(getContext());
        // Opaque white hint text.
        errorView.setHintTextColor(0xFFFFFFFF);
        errorView.setCallBack(new DefaultErrorView.ErrorViewRetryListener() {
            @Override
            public void onRetry() {
                // retryListener comes from the constructor and is called on every retry tap, so it
                // must not be null.
                retryListener.onRetry();
            }
        });

        addView(errorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        errorView.setVisibility(GONE);
        progressLayout.setVisibility(GONE);
    }

    interface RetryListener {
        void onRetry();
    }
}
