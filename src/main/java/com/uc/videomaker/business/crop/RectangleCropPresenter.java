/*
 * Drives the crop screen. It reads the launch extras, creates the crop view and a
 * TemplateImageReplacer, and hands the loaded bitmap to the view. On Done it passes the view's two
 * frames to the replacer to crop and save. The save result sets the activity result to OK or the
 * failure code, and Cancel finishes with RESULT_CANCELED. Analytics events are reported on resume,
 * cancel and done.
 */
package com.uc.videomaker.business.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.uc.videomaker.base.BasePresenter;
import com.uc.videomaker.business.template.TemplatePresenter;
import com.uc.videomaker.business.template2.TemplateAnalytics;

public class RectangleCropPresenter extends BasePresenter implements
        RectangleCropView.CropActionListener,
        TemplateImageReplacer.ResultCallback {

    private TemplateImageReplacer replacer;

    private RectangleCropView cropView;

    RectangleCropPresenter(Activity activity) {
        super(activity);
    }

    /**
     * Every extra is required. A null intent or an empty string extra throws, and so does a size
     * equal to -1, which is also the default when the size is absent. Other size values are not
     * range-checked here.
     */
    void readIntentExtras(Intent intent) {
        if (intent == null) {
            throw new RuntimeException("intent is null");
        }

        String templateName = intent.getStringExtra("template_name");

        if (TextUtils.isEmpty(templateName)) {
            throw new RuntimeException("template name is empty");
        }

        String config = intent.getStringExtra("template_config");

        if (TextUtils.isEmpty(config)) {
            throw new RuntimeException("template config is empty");
        }

        String originImn = intent.getStringExtra("origin_image_path");

        if (TextUtils.isEmpty(originImn)) {
            throw new RuntimeException("origin image path is empty");
        }

        String replaceImn = intent.getStringExtra("replace_image_path");

        if (TextUtils.isEmpty(replaceImn)) {
            throw new RuntimeException("replace image path is empty");
        }

        int targetWidth = intent.getIntExtra("target_width", -1);

        if (targetWidth == -1) {
            throw new RuntimeException("target width is invalid");
        }

        int targetHeight = intent.getIntExtra("target_height", -1);

        if (targetHeight == -1) {
            throw new RuntimeException("target height is invalid");
        }

        // The frame's height-to-width ratio follows the target size; 720 x 1280 gives 1280 / 720 ≈
        // 1.78.
        this.cropView = new RectangleCropView(this.activity,
                targetHeight * 1F / targetWidth,
                this);
        this.replacer = new TemplateImageReplacer(templateName,
                config,
                originImn,
                replaceImn,
                targetWidth, targetHeight,
                this);
        // Loading starts immediately, and the bitmap arrives later through onBitmapReady.
        this.replacer.loadSourceBitmap();
    }

    @Override
    public void onResume() {
        super.onResume();

        TemplateAnalytics.reportTypeIdCancelled(
                TemplatePresenter.classifyName,
                TemplatePresenter.templateName);
    }

    @Override
    public void onDestroy() {
        this.replacer.recycleSource();
    }

    @Override
    public View getContentView() {
        return this.cropView;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // A failed load delivers null, which leaves the view without an image; touches and Done
        // then do nothing.
        if (bitmap != null) {
            this.cropView.setCropBitmap(bitmap);
        }
    }

    @Override
    public void onSaveFinished(boolean succeed) {
        if (succeed) {
            this.finishWithOk();
        } else {
            this.finishFailed();
        }
    }

    @Override
    public void onCancel() {
        TemplateAnalytics.reportTypeIdHidden(
                TemplatePresenter.classifyName,
                TemplatePresenter.templateName);

        this.finishCancelled();
    }

    @Override
    public void onDone() {
        RectF[] frames = this.cropView.getShowAndCropFrame();

        // Null means there is no bitmap, a touch is still down, or the snap-back is still running.
        // The tap is ignored, and Done must be pressed again.
        if (frames == null) {
            return;
        }

        this.cropView.clearCropState();

        this.replacer.cropAndSave(frames[0], frames[1]);

        // The first flag is set when any edge differs between the scaled image and the frame, and
        // the second when their sizes differ. Both compare values in the same image coordinates.
        TemplateAnalytics.reportChangeMoveSize(
                TemplatePresenter.classifyName,
                TemplatePresenter.templateName,
                frames[0].left != frames[1].left
                        || frames[0].right != frames[1].right
                        || frames[0].top != frames[1].top
                        || frames[0].bottom != frames[1].bottom,
                frames[0].width() != frames[1].width() || frames[0].height() != frames[1].height());
    }

    private void finishWithOk() {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }

    private void finishCancelled() {
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }

    private void finishFailed() {
        // Result code for a failed save.
        this.activity.setResult(2);
        this.activity.finish();
    }
}
