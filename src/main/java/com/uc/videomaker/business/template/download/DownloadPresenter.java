/*
 * Ties a DownloadController to a DownloadLayout for one template id and url. It starts the
 * download on create and on retry, and turns controller callbacks into progress or error screens.
 * The final outcome goes to a DownloadStateListener. onDestroy mutes and cancels the controller.
 */
package com.uc.videomaker.business.template.download;

import android.content.Context;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;

/**
 * 根据给定id下载模板，负责展示进度条和下载失败界面。
 */
public class DownloadPresenter extends BasePresenter implements DownloadLayout.RetryListener, DownloadController.DownloadCallback {

    private DownloadLayout layout;
    private DownloadController downloader;

    private String templateId;
    private String templateUrl;
    /**
     * Set true by any progress report and false on success or error; isDownloading returns it.
     */
    private boolean downloading = false;

    private DownloadStateListener stateListener;

    public DownloadPresenter(Context context, String newTemplateId, String newTemplateUrl, DownloadStateListener listener) {
        super(context);
        templateId = newTemplateId;
        templateUrl = newTemplateUrl;
        stateListener = listener;
        downloader = new DownloadController();
        layout = new DownloadLayout(context, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears a mute left by an earlier onDestroy before starting again.
        downloader.setCancelled(false);
        startDownload();
    }

    @Override
    public void onDestroy() {
        // Muting before cancelling drops any listener events PRDownloader still delivers.
        downloader.setCancelled(true);
        downloader.cancel();
        super.onDestroy();
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    public void onRetry() {
        startDownload();
    }

    @Override
    public void onError(String error) {
        downloading = false;
        // The error view offers retry, which calls onRetry and starts the download again.
        layout.showError();
        stateListener.onDownloadFailed();
    }

    @Override
    public void onSuccess() {
        downloading = false;
        // The layout is left as is; the listener decides what replaces this view.
        stateListener.onDownloadSuccess();
    }

    @Override
    public void onProgress(int progress) {
        downloading = true;
        layout.showProgress(progress);
    }

    public boolean isDownloading() {
        return downloading;
    }

    private void startDownload() {
        downloader.download(templateId, templateUrl, this);
    }

    public interface DownloadStateListener {
        void onDownloadSuccess();

        void onDownloadFailed();
    }

}
