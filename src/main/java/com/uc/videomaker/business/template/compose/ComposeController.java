/*
 * Runs the video export for a template and shows its progress. An export tap sets the composing
 * flag, tells the host, shows the progress dialog, builds the output path and starts a
 * VideoProcessor. The processor's callbacks update the dialog and clear the flag. On a finished
 * file they open the share screen, copy the video to the movies directory in the background and
 * report analytics. The click handler and the callbacks share the composing flag and the output
 * spec, so setOutputSpec should run before the first export tap.
 */
package com.uc.videomaker.business.template.compose;

import android.content.Context;
import android.view.View;

import com.garbeto.media.facade.processor.VideoProcessor;
import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.media.MediaScanner;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.utils.TimeUtils;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;
import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.widget.toast.ToastUtils;

/**
 * 合成进度控制器
 */
public class ComposeController extends BasePresenter implements ComposeProgressView.ComposeProgressListener {
    // 主持人
    private ComposeHost host;
    // 合成模版
    private String templateName;
    // 合成进度控制器
    private ComposeProgressView progressView;
    // 标记合成状态
    private boolean composing = false;
    // 统计数据
    private long startTime;
    /**
     * Output spec used in the file name and in export analytics; all three stay 0 until
     * setOutputSpec is called.
     */
    private long durationMs;
    private int outputWidth;
    private int outputHeight;

    public ComposeController(Context context, String templateName, ComposeHost host) {
        super(context);
        this.templateName = templateName;
        this.host = host;
        // The view gets this controller as its listener, so its back and export buttons land in
        // onBackClicked and onExportClicked.
        this.progressView = new ComposeProgressView(context, templateName, ComposeController.this);
    }

    @Override
    public View getView() {
        return progressView;
    }

    /**
     * Values are stored as given with no checks; calling this after an export has started only
     * affects later exports.
     */
    public void setOutputSpec(int width, int height, long durationMs) {
        this.outputWidth = width;
        this.outputHeight = height;
        this.durationMs = durationMs;
    }

    public void showExportButton() {
        progressView.showExportButton();
    }

    @Override
    public void onBackClicked() {
        // The analytics event fires only while the host reports a running compose, but
        // cancelCompose is called on every back tap.
        if (host.isRunning()) {
            TemplateAnalytics.reportDownloadStart(TemplatePresenter.templateName);
        }

        // 取消合成
        host.cancelCompose();
    }

    @Override
    public void onExportClicked() {
        // composing is set here, before start(), so a second tap before the first progress
        // callback returns too.
        if (composing || host.isRunning()) {
            // Either the local flag or the host's own state blocks a new export.
            return;
        }
        composing = true;

        TemplateAnalytics.reportTypeIdPreview(TemplatePresenter.classifyName, TemplatePresenter.templateName);
        host.beginCompose();
        // The output file name is appended straight to getMediaDir() with no separator added. For
        // example, template beach at 720x1280 lasting 15000 ms gives beach_720x1280_15000_
        // followed by the formatted current time and .mp4.
        progressView.show();

        // 视频文件名规则：[模版名称]_宽x高_视频时长ms_日期.mp4
        final String videoPath = PathConfig.getMediaDir()
                + templateName + "_" + outputWidth + "x" + outputHeight + "_" + durationMs + "_" + TimeUtils.formatCurrentTime() + ".mp4";

        // 合成回调
        VideoProcessor videoProcessor = new VideoProcessor(context);
        // Every terminal callback clears composing and dismisses the dialog, so a new export can
        // start afterwards.
        videoProcessor.setCallback(new VideoProcessor.ProcessListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                composing = false;
                progressView.dismiss();
                TemplateAnalytics.reportTypeIdExported(TemplatePresenter.classifyName, TemplatePresenter.templateName);
                ToastUtils.showToast(context, "compose video fail!");
            }

            @Override
            public void onOutputReady(String path) {
                // The path argument is ignored; success is decided by whether the file this
                // controller asked for exists.
                composing = false;
                progressView.dismiss();

                if (FileUtils.fileExists(videoPath)) {
                    ActivityLauncher.openShareVideo(context, videoPath);

                    // 合成后拷贝
                    final String dstVideoPath = PathConfig.getMoviesDir() + FileUtils.getFileName(videoPath);
                    // The copy keeps the original file name and runs off the calling thread; the
                    // media scan is queued only if the copy returns true.
                    BackgroundTask.create(new Runnable() {
                        @Override
                        public void run() {
                            if (FileUtils.copyFile(videoPath, dstVideoPath)) {
                                MediaScanner.queueVideoInsert(dstVideoPath);
                            }
                        }
                    }).execute();

                    // 导出数据分析
                    TemplateAnalytics.reportExport(TemplatePresenter.classifyName, TemplatePresenter.templateName,
                            host.getPictureCount(), System.currentTimeMillis() - startTime, durationMs
                    );
                } else { // 合成失败
                    // The output callback arrived but no file exists at videoPath, so this is
                    // handled like a failure and the share screen is not opened.
                    ToastUtils.showToast(context, "compose video fail!");
                    TemplateAnalytics.reportTypeIdExported(TemplatePresenter.classifyName, TemplatePresenter.templateName);
                }
            }

            @Override
            public void onCancel() {
                composing = false;
                progressView.dismiss();
                ToastUtils.showToast(context, "compose video fail!");
            }

            @Override
            public void onProgress2(int progress) {
                // Each progress update sets composing back to true and hands the percentage to the
                // view, which moves it onto the UI thread.
                composing = true;
                progressView.setProgress(progress);
            }
        });

        // 设置合成参数
        videoProcessor.setSubtitlePath(PathConfig.getBaseFileDir() + "watermark/falcon.json");// 设置水印
        videoProcessor.setInputPath(PathConfig.getTemplateResDir(templateName));// 设置输入目录
        videoProcessor.setOutputPath(videoPath);// 设置输出视频路径
        videoProcessor.setUseComposer(true);
        // Set just before start(), so the elapsed time reported on export runs from processor
        // start to output ready.
        startTime = System.currentTimeMillis();
        videoProcessor.start();// 开始合成视频
    }

    /**
     * 返回是否正在合成视频
     */
    public boolean isComposing() {
        // Reflects only this controller's flag, not the host's isRunning().
        return composing;
    }

    /**
     * Implemented by the screen that owns the compose; beginCompose is called before the dialog
     * shows, and cancelCompose is called on back taps.
     */
    public interface ComposeHost {
        /**
         * 取消合成
         */
        void cancelCompose();

        /**
         * 开始合成
         */
        void beginCompose();

        /**
         * 返回是否正在合成视频
         */
        boolean isRunning();

        /**
         * 返回模版参与合成的图片数量
         */
        int getPictureCount();
    }
}
