/*
 * Coordinates the template editing screen. It builds five panels and a TemplateLoader, stacks the
 * panels in TemplateView, and routes callbacks between them. After a download succeeds,
 * loadConfig(true) leads to onConfigLoaded, which sets up the preview and the output size. A
 * successful crop sets the replaced flag and calls loadConfig(false), which refreshes only the
 * image list and the info panel. The static classify and template names are shared with analytics
 * calls elsewhere, including SharePresenter.
 */
package com.uc.videomaker.business.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;
import com.uc.videomaker.business.template.compose.ComposeController;
import com.uc.videomaker.business.template.download.DownloadPresenter;
import com.uc.videomaker.business.template.picker.TemplateController;
import com.uc.videomaker.business.template.preview.PreviewPresenter;
import com.uc.videomaker.business.template.selectimg.ImageSelectPresenter;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.dialog.DialogConfig;
import com.uc.videomaker.common.dialog.DialogHelper;

public class TemplatePresenter extends BasePresenter implements TemplateLoader.OnConfigLoadedListener,
        TemplateController.TemplateHost, ComposeController.ComposeHost,
        DownloadPresenter.DownloadStateListener,
        PreviewPresenter.ReadyCheck, ImageSelectPresenter.ImageSelectListener{

    private TemplateView rootView;
    private ComposeController videoPanel;
    private PreviewPresenter previewPanel;
    private ImageSelectPresenter imagePanel;
    private TemplateController infoPanel;
    private DownloadPresenter downloadPanel;
    private TemplateLoader loader;
    // Current template information, for statistics
    public static String classifyName = "";
    public static String templateName = "";

    TemplatePresenter(Context context, String classifyName, String templateName,
                      String picPath, String templateResUrl) {
        super(context);
        // Writing through this still targets the static fields, so analytics always reports the
        // latest presenter's names.
        this.classifyName = classifyName;
        this.templateName = templateName;

        videoPanel = new ComposeController(context, templateName, this);
        previewPanel = new PreviewPresenter(context, this);
        imagePanel = new ImageSelectPresenter(context, this);
        infoPanel = new TemplateController(context, templateName, this);
        downloadPanel = new DownloadPresenter(context, templateName, templateResUrl, this);
        // The loader uses the template name as its directory key.
        loader = new TemplateLoader(templateName, picPath, this);

        rootView = new TemplateView(context, videoPanel, previewPanel,
                imagePanel, infoPanel, downloadPanel);
    }

    void handleBack() {
        // If collapseIfShown returns true the back press ends here. Otherwise a crop-replaced
        // picture brings up the exit dialog, or else the activity finishes. The cast requires the
        // context to be an Activity.
        if(!infoPanel.collapseIfShown()) {
            if(loader.isReplaced()) {
                showExitDialog();
            } else {
                ((Activity)context).finish();
            }
        }
    }

    @Override
    public void startPanels() {
        videoPanel.startPanels();
        previewPanel.startPanels();
        imagePanel.startPanels();
        infoPanel.startPanels();
        downloadPanel.startPanels();
    }

    @Override
    public void resumePanels() {
        videoPanel.resumePanels();
        previewPanel.resumePanels();
        imagePanel.resumePanels();
    }

    @Override
    public void pausePanels() {
        videoPanel.pausePanels();
        previewPanel.pausePanels();
        imagePanel.pausePanels();
    }

    @Override
    public void destroyPanels() {
        videoPanel.destroyPanels();
        previewPanel.destroyPanels();
        imagePanel.destroyPanels();
        infoPanel.destroyPanels();
        downloadPanel.destroyPanels();
        // Runs after the panels are torn down and restores the config.json that loadConfig(true)
        // may have rewritten.
        loader.backupConfig();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onImageSelected(int index, String picPath) {
        infoPanel.setPicture(index, picPath);
        // After the picture is assigned, the info panel's resumePanels is called.
        infoPanel.resumePanels();
    }

    @Override
    public void onDownloadSuccess() {
        // Passing true writes the activity's image path into the first picture, if one was given,
        // and sets up the preview in onConfigLoaded.
        loader.loadConfig(true);
        videoPanel.showExportButton();
    }

    @Override
    public void onDownloadFailed() {

    }

    @Override
    public void onConfigLoaded(TemplateConfig config, boolean isImageReplaced) {
        // Stat successful use of the template
        TemplateAnalytics.reportTypeIdApplied(classifyName, templateName);

        // True only on the download path. The crop path passes false, so the preview and output
        // size are set up once and later loads refresh only the images and the config.
        if (isImageReplaced) {
            downloadPanel.getView().setVisibility(View.GONE);
            previewPanel.setTemplate(PathConfig.getTemplateResDir(loader.getDir()));
            videoPanel.setOutputSpec(
                    config.mVideoSetting.mVideoWidth,
                    config.mVideoSetting.mVideoHeight,
                    config.mVideoSetting.mDuration);
        }
        imagePanel.setImages(loader.getPicturePaths(config));
        infoPanel.setConfig(config);
    }

    @Override
    public TemplateConfig getTemplateConfig() {
        // Returns null until the loader's first parse completes.
        return loader.getConfig();
    }

    @Override
    public void onPanelShown() {
        previewPanel.pausePreview();
    }

    @Override
    public void onPanelHidden(boolean isExporting) {
        // While exporting, the preview stays paused.
        if (!isExporting) {
            previewPanel.resumeIfPaused();
        }
    }

    void onCropSucceeded() {
        // The flag is set before the reload so that a later back press asks for confirmation.
        loader.setReplaced(true);
        loader.loadConfig(false);
    }

    private void showExitDialog() {
        // Showing the dialog pauses the preview through its show listener. OK finishes the
        // activity, while Cancel, back or an outside touch resumes the preview.
        Dialog dialog = DialogHelper.createDialog(context);
        DialogHelper.bindConfig(dialog, buildExitDialog(dialog));
        // Back or a touch outside cancels the dialog; like Cancel, that resumes the preview.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                previewPanel.resumeIfPaused();
            }
        });
        dialog.show();
    }

    private DialogConfig buildExitDialog(final Dialog dialog) {
        return new DialogConfig.Builder()
                .setBgImageShown(false)
                .setTitleShown(false)
                .setContentShown(true)
                .setContent("Are you sure to stop edit and exit?")
                .setYesButtonShown(true)
                .setYesButtonText("OK")
                .setYesClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ((Activity)context).finish();
                    }
                })
                .setNoButtonShown(true)
                .setNoButtonText("Cancel")
                .setNoClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Showing the dialog pauses the preview, so Cancel resumes it.
                        previewPanel.resumeIfPaused();
                    }
                })
                .setShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        previewPanel.pausePreview();
                    }
                })
                .setCancelable(true)
                .setCancelOnTouchOutside(true)
                .build();
    }

    @Override
    public void cancelCompose() {
        handleBack();
    }

    @Override
    public void beginCompose() {
        previewPanel.pausePreview();
    }

    @Override
    public boolean isRunning() {
        // Running here means the download panel is still downloading.
        return downloadPanel.isDownloading();
    }

    @Override
    public int getPictureCount() {
        // Counts only pictures with a replacement path, not every slot.
        return loader.countReplaced();
    }

    @Override
    public boolean isReady() {
        // Reports the video panel's composing state.
        return videoPanel.isComposing();
    }
}
