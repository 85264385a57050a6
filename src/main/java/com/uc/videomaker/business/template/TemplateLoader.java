/*
 * Loads a template's config.json from its resource directory on a background task and can write a
 * replacement picture path into the file. loadConfig parses the file into the shared config field,
 * optionally rewrites it, and then notifies the listener through DelayedExecutor. backupConfig
 * copies config_backup.json back over config.json. The replaced flag is kept separately from the
 * config and is set by the presenter.
 */
package com.uc.videomaker.business.template;

import android.text.TextUtils;

import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.utils.json.ReflectJson;
import com.uc.videomaker.utils.thread.executor.DelayedExecutor;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

class TemplateLoader {

    interface OnConfigLoadedListener {
        void onConfigLoaded(TemplateConfig config, boolean isImageReplaced);
    }

    /**
     * The presenter passes the template name here; it is turned into a directory through
     * PathConfig.getTemplateResDir.
     */
    private String dir;
    /**
     * Assigned on the background thread. It stays null until the first loadConfig finishes
     * parsing, and getConfig and countReplaced read it.
     */
    private TemplateConfig config;
    private String replacePath;
    private boolean replaced = false;
    private OnConfigLoadedListener listener;

    TemplateLoader(String dir, String replacePath, OnConfigLoadedListener listener) {
        this.dir = dir;
        this.replacePath = replacePath;
        this.listener = listener;
    }

    String getDir() {
        return dir;
    }

    TemplateConfig getConfig() {
        return config;
    }

    /**
     * File names are appended straight after getTemplateResDir's result, so that directory string
     * has to end with a separator.
     */
    void loadConfig(final boolean replacePic) {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                String resDir = PathConfig.getTemplateResDir(dir);
                String configJson = FileUtils.readFileAsString(resDir + "config.json");
                config = ReflectJson.fromJson(configJson, TemplateConfig.class);

                // Only the first picture entry gets the path, and only when replacePic is true and
                // replacePath is non-empty. Rewriting config.json on disk is what backupConfig
                // later undoes.
                if (!TextUtils.isEmpty(replacePath) && replacePic) {
                    config.mPictureList.get(0).mReplaceName = replacePath;
                    FileUtils.writeStringToFile(resDir + "config.json", ReflectJson.toJson(config));
                }

                // The listener is handed to DelayedExecutor instead of being called from this
                // background thread. The flag it receives is replacePic, not the replaced field.
                DelayedExecutor.executeDelayed(2, new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigLoaded(config, replacePic);
                    }
                });
            }
        }).execute();
    }

    void backupConfig() {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                String bakFile = PathConfig.getTemplateResDir(dir) + "config_backup.json";
                String targetFile = PathConfig.getTemplateResDir(dir) + "config.json";
                // The current file is marked before the copy. The loop makes three copy attempts
                // in total: a failure sleeps 100ms and increments count, so failing at counts 0, 1
                // and 2 ends the loop at 3 and it gives up silently.
                FileUtils.markForDeletion(targetFile);
                // Restore the original config, retrying up to three times
                int count = 0;
                while (count < 3 && !FileUtils.copyFile(bakFile, targetFile)) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                    ++count;
                }
            }
        }).execute();
    }

    /**
     * The parameter and the local dir shadow the fields. Paths come out in mPictureList order: a
     * replacement path is used as-is, otherwise resource directory plus picture name.
     */
    List<String> getPicturePaths(TemplateConfig config) {
        List<String> paths = new ArrayList<>();

        String dir = PathConfig.getTemplateResDir(this.dir);
        for (TemplateConfig.PictureInfo pic : config.mPictureList) {
            if (!TextUtils.isEmpty(pic.mReplaceName)) {
                paths.add(pic.mReplaceName);
            } else {
                paths.add(dir + pic.mPictureName);
            }
        }

        return paths;
    }

    void setReplaced(boolean replaced) {
        this.replaced = replaced;
    }

    boolean isReplaced() {
        return replaced;
    }

    /**
     * Counts entries that have a replacement path, using the stored config rather than a
     * parameter.
     */
    int countReplaced() {
        int count = 0;
        for (TemplateConfig.PictureInfo pic : config.mPictureList) {
            if (!TextUtils.isEmpty(pic.mReplaceName)) {
                ++count;
            }
        }
        return count;
    }

}
