/*
 * Chooses the app's base, cache and private storage roots and stores each as a string ending in
 * the path separator. Named subfolder paths are then built by appending to those stored roots.
 * init fills a root only while its key is empty, so the first choice persists across launches even
 * if storage availability later changes. Folder getters create their directory on demand through
 * ensureDir and return the path whether or not creation succeeded. Before init, the root getters
 * return an empty string, so derived paths become relative, such as Log/.
 */
package com.uc.videomaker.common.device;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.utils.prefs.PreferenceUtils;

import java.io.File;

public class PathConfig {

    /**
     * Each root is checked separately, so a root that stored nothing earlier is retried on the
     * next init while the others stay fixed.
     */
    public static void init() {
        if (TextUtils.isEmpty(PreferenceUtils.getString(VideoMakerApplication.getContext(), "base_file_dir", ""))) {
            initBaseFileDir();
        }
        if (TextUtils.isEmpty(PreferenceUtils.getString(VideoMakerApplication.getContext(), "base_cache_dir", ""))) {
            initBaseCacheDir();
        }

        if (TextUtils.isEmpty(PreferenceUtils.getString(VideoMakerApplication.getContext(), "private_file_dir", ""))) {
            initPrivateFileDir();
        }

        // The three values are read back from preferences, so the log shows exactly what later
        // getters will use.
        if (DeviceInfo.debug) {
            Log.d(PathConfig.class.getSimpleName(), "base file dir " + PreferenceUtils.getString(VideoMakerApplication.getContext(), "base_file_dir", "") + "\r\n" + "base cache dir " + PreferenceUtils.getString(VideoMakerApplication.getContext(), "base_cache_dir", "") + "\r\n" + "private file dir " + PreferenceUtils.getString(VideoMakerApplication.getContext(), "private_file_dir", ""));
        }
    }

    public static String getBaseFileDir() {
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "base_file_dir", "");
    }

    public static String getPrivateFileDir() {
        return PreferenceUtils.getString(VideoMakerApplication.getContext(), "private_file_dir", "");
    }

    public static String getLogDir() {

        // This relies on the stored root ending in a separator: a private root of
        // /data/user/0/<pkg>/files/ gives /data/user/0/<pkg>/files/Log/.
        String logDir = getPrivateFileDir() + "Log" + File.separator;
        ensureDir(logDir);

        return logDir;
    }

    public static String getMediaDir() {

        String mediaDir = getBaseFileDir() + "Media" + File.separator;
        // ensureDir reports true only when it has just created the folder, so .nomedia is written
        // once, at creation. A Media folder that already exists without that file does not get one
        // here.
        if (ensureDir(mediaDir)) {
            FileUtils.createNewFile(mediaDir + ".nomedia");
        }

        return mediaDir;
    }

    public static String getDcimDir() {
        // Points to the shared public directory rather than an app-specific one. The path is read
        // fresh on each call, is never created, and ends in the separator.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;
    }

    public static String getMoviesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + File.separator;
    }

    public static String getTemplateDir(String name) {
        // name is inserted unchecked; for the name birthday, the path is <base>template/birthday/.
        String logDir = getBaseFileDir() + "template" + File.separator + name + File.separator;
        ensureDir(logDir);

        return logDir;
    }

    public static String getTemplateCropDir(String name) {
        // mkdirs also creates the template/<name> folder when it is missing, so this can be called
        // before getTemplateDir.
        String logDir = getBaseFileDir() + "template" + File.separator + name + File.separator + "crop" + File.separator;
        ensureDir(logDir);
        return logDir;
    }

    public static String getTemplateResDir(String name) {
        String logDir = getBaseFileDir() + "template" + File.separator + name + File.separator + "res" + File.separator;
        ensureDir(logDir);
        return logDir;
    }

    public static String getHistatusPrefix() {
        return "histatus_";
    }

    public static String getFileNamePrefix() {
        // Returns the same value as getHistatusPrefix, which is histatus_.
        return getHistatusPrefix();
    }

    public static String getCropTempPrefix() {
        return "crop_temp_";
    }

    private static void initBaseFileDir() {
        String baseDir = null;
        // External storage is used when it is mounted or is not removable; otherwise the internal
        // files dir is used.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
            File externalCacheDir = VideoMakerApplication.getContext().getExternalCacheDir();
            if (FileUtils.fileExists(externalCacheDir)) {
                // The parent of the external cache dir is the app's external root:
                // .../Android/data/<pkg>/cache gives .../Android/data/<pkg>/.
                baseDir = externalCacheDir.getParentFile().getAbsolutePath();
            } else {
                baseDir = VideoMakerApplication.getContext().getFilesDir().getAbsolutePath();
            }

        } else {
            baseDir = VideoMakerApplication.getContext().getFilesDir().getAbsolutePath();
        }

        if (!TextUtils.isEmpty(baseDir)) {
            // The trailing separator is added here so every getter can append folder names
            // directly.
            if (!baseDir.endsWith(File.separator)) {
                baseDir += File.separator;
            }

            PreferenceUtils.putString(VideoMakerApplication.getContext(), "base_file_dir", baseDir);
        }
    }

    private static void initBaseCacheDir() {
        String baseDir = null;
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
            File externalCacheDir = VideoMakerApplication.getContext().getExternalCacheDir();
            if (FileUtils.fileExists(externalCacheDir)) {
                // Unlike the file root, the cache root is the external cache dir itself rather
                // than its parent.
                baseDir = externalCacheDir.getAbsolutePath();
            } else {
                baseDir = VideoMakerApplication.getContext().getCacheDir().getAbsolutePath();
            }
        } else {
            baseDir = VideoMakerApplication.getContext().getCacheDir().getAbsolutePath();
        }

        if (!TextUtils.isEmpty(baseDir)) {
            if (!baseDir.endsWith(File.separator)) {
                baseDir += File.separator;
            }

            PreferenceUtils.putString(VideoMakerApplication.getContext(), "base_cache_dir", baseDir);
        }
    }

    private static void initPrivateFileDir() {
        // Always uses internal storage, whatever the state of external storage.
        String baseDir = VideoMakerApplication.getContext().getFilesDir().getAbsolutePath();

        if (!TextUtils.isEmpty(baseDir)) {
            if (!baseDir.endsWith(File.separator)) {
                baseDir += File.separator;
            }

            PreferenceUtils.putString(VideoMakerApplication.getContext(), "private_file_dir", baseDir);
        }
    }

    /**
     * Returns true only when the folder did not exist and mkdirs created it; returns false both
     * when it already existed and when creation failed.
     */
    private static boolean ensureDir(String dir) {
        if (!FileUtils.fileExists(dir)) {
            return new File(dir).mkdirs();
        }

        return false;
    }
}
