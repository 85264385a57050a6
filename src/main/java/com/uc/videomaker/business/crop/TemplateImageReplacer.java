/*
 * Runs the image side of the crop. One background task loads the origin bitmap, and another crops,
 * scales and saves it and rewrites the template config. Results come back to the ResultCallback
 * through DelayedExecutor: onBitmapReady after loading and onSaveFinished after saving.
 * cropAndSave needs a loaded sourceBitmap, and recycleSource frees that bitmap at the end.
 */
package com.uc.videomaker.business.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.business.template.TemplateConfig;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.utils.TimeUtils;
import com.uc.videomaker.utils.image.BitmapUtils;
import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.utils.json.ReflectJson;
import com.uc.videomaker.utils.thread.executor.DelayedExecutor;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

import java.io.File;

/**
 * Loads the origin image, cuts out the chosen frame, and scales it to the target size. It saves
 * the result as a PNG and points the matching picture entry of the template config at that file.
 */
class TemplateImageReplacer {

    public interface ResultCallback {

        void onBitmapReady(Bitmap bitmap);

        void onSaveFinished(boolean succeed);
    }

    private String templateName;
    private TemplateConfig templateConfig;

    private String originImagePath;
    private String replaceImagePath;

    private int targetWidth;
    private int targetHeight;

    private ResultCallback callback;

    /**
     * The loading task writes this and cropBitmap reads it. It is also the bitmap handed to the
     * view for display, so recycling it affects both.
     */
    private Bitmap sourceBitmap;

    TemplateImageReplacer(String templateName,
                          String config,
                          String originImagePath,
                          String replaceImagePath,
                          int targetWidth, int targetHeight,
                          ResultCallback callback) {
        this.templateName = templateName;
        // The config JSON is parsed once here; updateConfigImage edits this object and writes it
        // back.
        this.templateConfig = ReflectJson.fromJson(config, TemplateConfig.class);

        this.originImagePath = originImagePath;
        this.replaceImagePath = replaceImagePath;

        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        this.callback = callback;
    }

    void loadSourceBitmap() {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                try {
                    // On failure sourceBitmap becomes null, and the callback still fires with that
                    // null.
                    TemplateImageReplacer.this.sourceBitmap = BitmapUtils.loadBitmap(TemplateImageReplacer.this.originImagePath);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    TemplateImageReplacer.this.sourceBitmap = null;
                }

                TemplateImageReplacer.this.notifyLoaded();
            }
        }).execute();
    }

    /**
     * sourceRect is the scaled image size at the origin and clipRect is the frame in the same
     * coordinates, as returned by getShowAndCropFrame. Any exception while cropping or saving is
     * reported as failure.
     */
    void cropAndSave(RectF sourceRect, RectF clipRect) {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = TemplateImageReplacer.this.cropBitmap(sourceRect, clipRect);

                    TemplateImageReplacer.this.saveBitmap(bitmap);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);

                    TemplateImageReplacer.this.notifySaved(false);
                }
            }
        }).execute();
    }

    /**
     * After this call, onDraw and fitBitmapToFrame skip the bitmap because it reports itself
     * recycled.
     */
    void recycleSource() {
        if (this.sourceBitmap != null && !this.sourceBitmap.isRecycled()) {
            this.sourceBitmap.recycle();
        }
    }

    private void saveBitmap(Bitmap bitmap) {
        // The file goes in the template's crop directory, with a fixed prefix and the current
        // formatted time in its name.
        String filename = PathConfig.getTemplateCropDir(this.templateName)
                + PathConfig.getCropTempPrefix()
                + TimeUtils.formatCurrentTime()
                + ".png";

        int saved = 0;

        // Up to three attempts, pausing briefly after each failure.
        for (int i = 0, n = 3; i < n && saved == 0; ++i) {
            saved = BitmapUtils.saveBitmap(bitmap, filename) ? 1 : 0;

            if (saved == 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
            } else {
                // On success the config is updated, success is reported, and saved becomes 1,
                // which ends the loop.
                this.updateConfigImage(filename);
                this.notifySaved(true);
            }
        }

        // Reached with saved still 0 only after all three attempts have failed.
        if (saved == 0) {
            this.notifySaved(false);
        }
    }

    /**
     * Points the first picture entry whose name matches the replaced file's name, or whose current
     * replacement is that file's absolute path, at the new PNG. config.json in the template's
     * resource directory is rewritten even if no entry matched.
     */
    private void updateConfigImage(String filename) {
        File replaceFile = new File(this.replaceImagePath);

        for (TemplateConfig.PictureInfo info : this.templateConfig.mPictureList) {
            if (replaceFile.getName().equals(info.mPictureName) ||
                    replaceFile.getAbsolutePath().equals(info.mReplaceName)) {
                info.mReplaceName = filename;
                break;
            }
        }

        FileUtils.writeStringToFile(
                PathConfig.getTemplateResDir(this.templateName) + "config.json",
                ReflectJson.toJson(this.templateConfig));
    }

    /**
     * ratio converts scaled display units into source pixels: a 2000-pixel-wide source shown 800
     * wide gives 2.5, so a frame left of 250 becomes pixel 625. Each cast truncates its value.
     */
    private Bitmap cropBitmap(RectF svgFrame, RectF cropFrame) {
        float ratio = this.sourceBitmap.getWidth() / svgFrame.width();

        int left = (int) (cropFrame.left * ratio);
        int top = (int) (cropFrame.top * ratio);
        int width = (int) (cropFrame.width() * ratio);
        int height = (int) (cropFrame.height() * ratio);

        Bitmap clip = Bitmap.createBitmap(this.sourceBitmap, left, top, width, height);

        Matrix matrix = new Matrix();
        // Scaled to exactly targetWidth x targetHeight: the clip has the frame's ratio, up to the
        // pixels the casts above cut off.
        ratio = this.targetWidth * 1f / clip.getWidth();
        matrix.postScale(ratio, this.targetHeight * 1f / clip.getHeight());

        return Bitmap.createBitmap(clip, 0, 0, clip.getWidth(), clip.getHeight(), matrix, false);
    }

    /**
     * The callback is not invoked from the loading task itself; it is posted through
     * DelayedExecutor.
     */
    private void notifyLoaded() {
        DelayedExecutor.post(2,
                new Runnable() {
                    @Override
                    public void run() {
                        TemplateImageReplacer.this.callback.onBitmapReady(sourceBitmap);
                    }
                });
    }

    /**
     * Like notifyLoaded, this posts the result through DelayedExecutor rather than calling back
     * from the background task.
     */
    private void notifySaved(final boolean success) {
        DelayedExecutor.post(2,
                new Runnable() {
                    @Override
                    public void run() {
                        TemplateImageReplacer.this.callback.onSaveFinished(success);
                    }
                });
    }
}
