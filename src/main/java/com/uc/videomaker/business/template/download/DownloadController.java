/*
 * Downloads a template zip with PRDownloader, unzips it into the template's resource directory,
 * copies config.json to config_backup.json, and reports progress, failure or success through a
 * DownloadCallback. download first checks for the backup file and calls onSuccess at once if it
 * exists; otherwise enqueueDownload starts a task only when the last task id is not running,
 * queued or completed. The callback is held weakly in callbackRef, which both the download
 * listeners and the unzip task read. The cancelled flag mutes the download listeners once
 * setCancelled(true) is called.
 */
package com.uc.videomaker.business.template.download;

import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.utils.thread.executor.DelayedExecutor;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 负责下载模板zip包，并解压到模板相应目录下。
 */
public class DownloadController {
    /**
     * Id that PRDownloader returned for the latest task. It stays -1 until startTask runs, and
     * getStatus and cancel both use it.
     */
    private int taskId = -1;
    /**
     * Checked at the top of each download listener method; while true, progress, completion and
     * error events are dropped. The unzip path does not check it.
     */
    private boolean cancelled = false;

    /**
     * Held weakly so the controller does not keep the callback alive; every use checks get() for
     * null, so a collected callback simply receives nothing more.
     */
    private WeakReference<DownloadCallback> callbackRef;

    void download(String templateId, String url, DownloadCallback callback) {
        // 已存在备份配置时视为已下载
        String backupPath = PathConfig.getTemplateResDir(templateId) + "config_backup.json";
        if (FileUtils.fileExists(backupPath)) {
            // Runs synchronously, before download returns.
            callback.onSuccess();
        } else {
            String templateDir = PathConfig.getTemplateDir(templateId);
            String fileName = templateId + ".zip";
            enqueueDownload(templateId, url, templateDir, fileName, callback);
        }
    }

    void cancel() {
        // Cancels by stored id only and leaves the cancelled flag alone, so callers set it too if
        // they want late listener events muted.
        PRDownloader.cancel(taskId);
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * 下载给定url的文件，并解压到给定目录下
     */
    private void enqueueDownload(final String templateId, final String url, final String dirPath, final String zipFileName, final DownloadCallback callback) {
        // Looks up the status of the previous task id, so a repeat call while a download is
        // queued, running or finished does nothing and triggers no callback.
        Status status = PRDownloader.getStatus(taskId);
        switch (status) {
            // 任务已在进行或已完成时不重复下载
            case RUNNING:
            case COMPLETED:
            case QUEUED:
                break;
            default:
                startTask(templateId, url, dirPath, zipFileName, callback);
                break;
        }
    }

    /**
     * Records the start time for duration analytics and replaces callbackRef with this callback.
     * It then builds and starts the request, and reports 0 progress straight to the caller so
     * progress shows at once.
     */
    private void startTask(final String templateId, final String url, final String dirPath, final String zipFileName, DownloadCallback callback) {
        final long startTime = System.currentTimeMillis();
        TemplateAnalytics.reportIdDetail(TemplatePresenter.templateName);

        callbackRef = new WeakReference<>(callback);
        taskId = PRDownloader.download(url, dirPath, zipFileName).build().setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                if (cancelled) {
                    return;
                }
                if (callbackRef.get() != null && progress.totalBytes > 0) {
                    // Computed in long: 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000
                    // = 50. The multiply does not overflow int, and the totalBytes > 0 check skips
                    // unknown sizes that would divide by zero.
                    callbackRef.get().onProgress((int) (progress.currentBytes * 100L / progress.totalBytes));
                }
            }
        }).setOnDownloadListener(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                if (cancelled) {
                    return;
                }
                // Duration is milliseconds since startTask; success is only reported to the
                // callback after unzipping finishes.
                TemplateAnalytics.reportDownloadSuccess(TemplatePresenter.templateName, System.currentTimeMillis() - startTime);
                unzipTemplate(templateId, dirPath, zipFileName);
            }

            @Override
            public void onError(com.downloader.Error error) {
                if (cancelled) {
                    return;
                }
                TemplateAnalytics.reportDownloadFailure(TemplatePresenter.templateName,
                        System.currentTimeMillis() - startTime,
                        error.isServerError() || error.isConnectionError() ? "network error" : "other");
                if (callbackRef.get() != null) {
                    callbackRef.get().onError("download error");
                }
            }
        }).start();
        callback.onProgress(0);
    }

    /**
     * Runs on a BackgroundTask. It unzips zipDir + zipFileName, starts the config backup, deletes
     * the zip, then posts onSuccess; any Throwable posts onError("unzip fail") instead. The path
     * is a plain concatenation, so zipDir is expected to end with a separator.
     */
    private void unzipTemplate(final String id, final String zipDir, final String zipFileName) {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                String zipFilePath = zipDir + zipFileName;
                String unzipDir = PathConfig.getTemplateResDir(id);
                try {
                    FileUtils.unzip(zipFilePath, unzipDir);

                    // backupConfig starts its own background task and returns at once, so the copy
                    // may still be running when the zip is deleted and success is posted.
                    backupConfig(id);
                    // 删除zip包
                    FileUtils.deleteRecursively(zipFilePath);

                    // Both outcomes are delivered through DelayedExecutor rather than directly
                    // from the background thread.
                    DelayedExecutor.post(2, new Runnable() {
                        @Override
                        public void run() {
                            if (callbackRef.get() != null) {
                                callbackRef.get().onSuccess();
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();

                    DelayedExecutor.post(2, new Runnable() {
                        @Override
                        public void run() {
                            if (callbackRef.get() != null) {
                                callbackRef.get().onError("unzip fail");
                            }
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * Scans the unzipped directory for config.json and copies it to config_backup.json, the file
     * download later treats as proof the template is present.
     */
    private void backupConfig(final String id) {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                File unzipDir = new File(PathConfig.getTemplateResDir(id));
                File[] files = unzipDir.listFiles();
                for (File file : files) {
                    if (file.getName().equals("config.json")) {
                        // 复制失败时最多重试3次
                        int times = 0;
                        // times++ < 3 allows three copy attempts: checks with 0, 1 and 2 pass, and
                        // the check with 3 stops. Each failed copy is followed by a 100 ms sleep.
                        while (times++ < 3
                                && !FileUtils.copyFile(PathConfig.getTemplateResDir(id) + "config.json",
                                PathConfig.getTemplateResDir(id) + "config_backup.json")) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }).execute();
    }

    /**
     * onProgress gets a percentage, and onError gets a short reason ("download error" or "unzip
     * fail"). onSuccess fires when the template already exists or unzipping finished.
     */
    interface DownloadCallback {
        void onProgress(int progress); // [0, 100]

        void onError(String error);

        void onSuccess();
    }
}
