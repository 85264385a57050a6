/*
 * Keeps the device media store in step with image and video files and serves a cached list of
 * image paths. loadImagePaths fills the cache on a background task and hands the list to the
 * callback through DelayedExecutor, or answers at once when the cache has entries. scanLocalMedia
 * walks a set of root directories for files newer than the newest store entry of their kind and
 * inserts a row for each. The queue methods insert a single given path on a background task.
 * Storage permission gates both the cache refresh and the scan.
 */
package com.uc.videomaker.common.media;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.utils.permission.PermissionUtils;
import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.utils.concurrent.task.BackgroundTask;
import com.uc.videomaker.utils.thread.executor.DelayedExecutor;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaScanner
{
    /**
     * Stays null until a refresh runs with storage permission.
     */
    private static List<String> cachedImagePaths;

    public static void loadImagePaths(final Callback callback)
    {
        // An empty list counts as not loaded, so a device with no qualifying images queries the
        // store again on every call.
        if (cachedImagePaths == null || cachedImagePaths.isEmpty())
        {
            BackgroundTask.create(new Runnable() {
                @Override
                public void run() {
                    refreshImageCache();
                    DelayedExecutor.post(2, new Runnable() {
                        @Override
                        public void run() {
                            // The field is read at delivery time. Without storage permission the
                            // refresh leaves it unchanged, so the callback can receive null.
                            callback.onImagesLoaded(cachedImagePaths);
                        }
                    });
                }
            }).execute();
        }
        else
        {
            callback.onImagesLoaded(cachedImagePaths);
        }
    }

    public interface Callback
    {
        void onImagesLoaded(List<String> imagePaths);
    }

    public interface ImagePathsCallback extends Callback
    {
    }

    public static void refreshImageCache()
    {
        if (PermissionUtils.hasStoragePermissions(VideoMakerApplication.getInstance()))
        {
            // Assigns a new list rather than mutating the old one, so a list already handed to a
            // callback is not changed by this call.
            cachedImagePaths = MediaStoreQuery.getImagePaths();
        }
    }

    public static void scanLocalMedia()
    {
        if (!PermissionUtils.hasStoragePermissions(VideoMakerApplication.getInstance()))
        {
            return;
        }

        List<String> scanRoots = getScanRoots();
        // Both values are DATE_MODIFIED in seconds, or -1 when the store has no matching entry.
        long latestImageTime = MediaStoreQuery.getLatestImageTime();
        long latestVideoTime = MediaStoreQuery.getLatestVideoTime();
        for (String dir : scanRoots)
        {
            scanDirectory(dir, latestImageTime, latestVideoTime);
        }
    }

    public static void queueVideoInsert(final String path)
    {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                insertVideo(path);
            }
        }).execute();
    }

    public static void queuePngInsert(final String path)
    {
        BackgroundTask.create(new Runnable() {
            @Override
            public void run() {
                insertPng(path);
            }
        }).execute();
    }

    private static void scanDirectory(final String path, final long latestImageTime, final long latestVideoTime)
    {
        if (!FileUtils.fileExists(path))
        {
            return;
        }

        // Only pick up media files modified after the newest entry already in the media store
        List<File> results = FileUtils.listFilesRecursive(new File(path), new FileFilter() {
            @Override
            public boolean accept(File file) {
                // lastModified is in milliseconds and the store in seconds, so it is divided
                // first. For example, 5,000,999 ms becomes 5,000 s, which is not greater than a
                // latest time of 5,000, so a file from the same second as the newest entry is
                // skipped. With -1 as the latest time, every matching file qualifies.
                return (MediaStoreQuery.isImageName(file.getName())
                        && (file.lastModified() / 1000L) > latestImageTime)
                        || (MediaStoreQuery.isVideoName(file.getName())
                        && (file.lastModified() / 1000L) > latestVideoTime);

            }
        }, true);

        insertScannedFiles(results);
    }

    private static List<String> getScanRoots()
    {
        List<String> result = new ArrayList<>();
        // Without storage permission, only the app's own media directory would be listed.
        // scanLocalMedia, the only caller here, returns early in that case.
        if (PermissionUtils.hasStoragePermissions(VideoMakerApplication.getInstance()))
        {
            result.addAll(Arrays.asList(MediaDirs.SCAN_DIRS));
        }

        result.add(PathConfig.getMediaDir());
        return result;
    }

    private static void insertScannedFiles(List<File> files)
    {
        if(files != null && !files.isEmpty())
        {
            for (File file : files)
            {
                // The scan filter only accepts image or video names, so anything that is not an
                // image here is a video.
                if(MediaStoreQuery.isImageName(file.getName()))
                {
                    insertImageFile(file);
                }
                else
                {
                    insertVideoFile(file);
                }
            }
        }
    }

    private static void insertImageFile(File file)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Both timestamps are the insert time in seconds, not the file's own modification time.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
        Uri imageUri = Uri.parse("content://media/external/images/media");
        if (imageUri == null)
        {
            imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        try
        {
            // Rejections signalled by IllegalArgumentException are logged and dropped; other
            // exceptions propagate to the caller.
            VideoMakerApplication.getInstance().getContentResolver().insert(imageUri, values);
        }
        catch (IllegalArgumentException e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private static void insertVideoFile(File file)
    {
        // Files found by the scan get the same wildcard video row as queued inserts.
        insertVideo(file.getAbsolutePath());
    }

    /**
     * Runs on the calling thread; queueVideoInsert moves it to a background task.
     */
    private static void insertVideo(String path)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
        Uri videoUri = Uri.parse("content://media/external/video/media");
        if (videoUri == null)
        {
            videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        try
        {
            VideoMakerApplication.getInstance().getContentResolver().insert(videoUri, values);
        }
        catch (IllegalArgumentException e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private static void insertPng(String path)
    {
        ContentValues values = new ContentValues();
        // Records the exact PNG type, unlike scanned images, which get the wildcard image type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
        Uri videoUri = Uri.parse("content://media/external/images/media");
        if (videoUri == null)
        {
            videoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        try
        {
            VideoMakerApplication.getInstance().getContentResolver().insert(videoUri, values);
        }
        catch (IllegalArgumentException e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
