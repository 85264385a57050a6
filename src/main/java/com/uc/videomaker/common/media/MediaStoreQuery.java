/*
 * Reads from the device media store through the application's content resolver and classifies file
 * names by extension. Two queries return the newest DATE_MODIFIED, in seconds, among image or
 * video rows; the scanner uses this as its cut-off. A third query lists image paths newest first,
 * keeping only files that still exist on disk. Every query excludes paths containing a segment
 * that starts with a dot and paths under LOST.DIR.
 */
package com.uc.videomaker.common.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.utils.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class MediaStoreQuery
{
    static long getLatestImageTime()
    {
        // Stays -1 when the cursor is null or empty, and the scanner then accepts every matching
        // file.
        long result = -1;
        ContentResolver resolver = VideoMakerApplication.getInstance().getContentResolver();
        String [] projection = new String []{MediaStore.MediaColumns.DATE_MODIFIED};
        // Queries the generic files table with a MIME filter. The limit is appended to the sort
        // order, so at most one row, the newest, comes back.
        Cursor cursor = resolver.query(Uri.parse("content://media/external/file"),
                projection,
                "mime_type LIKE ? AND (_data NOT LIKE ? AND _data NOT LIKE ?)",
                new String [] {"image/%", "%/.%", "%/LOST.DIR%"},
                MediaStore.MediaColumns.DATE_MODIFIED + " desc limit 1");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                result = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
            }
            cursor.close();
        }

        return result;
    }

    static long getLatestVideoTime()
    {
        ContentResolver resolver = VideoMakerApplication.getInstance().getContentResolver();

        String [] projection = new String [] {MediaStore.MediaColumns.DATE_MODIFIED};
        long latestVideoTime = -1;
        Cursor cursor = resolver.query(Uri.parse("content://media/external/file"),
                projection,
                "mime_type LIKE ? AND (_data NOT LIKE ? AND _data NOT LIKE ?)",
                new String [] {"video/%", "%/.%", "%/LOST.DIR%"},
                MediaStore.MediaColumns.DATE_MODIFIED + " desc limit 1");
        // Same query as getLatestImageTime, but for video types. The cursor is closed on both
        // branches.
        if (cursor != null && cursor.moveToFirst())
        {
            latestVideoTime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
            cursor.close();
        }
        else if (cursor != null)
        {
            cursor.close();
        }

        return latestVideoTime;
    }

    static List<String> getImagePaths()
    {
        List<String> result = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            // The first projection entry joins DATA and DATE_MODIFIED into one string, so the
            // query selects both columns plus SIZE. Rows under 10 * 1024 = 10240 bytes are left
            // out, and results come newest first.
            cursor = VideoMakerApplication.getInstance().getContentResolver().query(Uri.parse("content://media/external/images/media"),
                    new String []{MediaStore.MediaColumns.DATA + ", " + MediaStore.MediaColumns.DATE_MODIFIED,
                            MediaStore.MediaColumns.SIZE},
                    "mime_type LIKE ? AND (_data NOT LIKE ? AND _data NOT LIKE ?) AND " + MediaStore.MediaColumns.SIZE +" >= ? ",
                    new String []{"image/%", "%/.%", "%/LOST.DIR%", String.valueOf(10 * 1024)},MediaStore.MediaColumns.DATE_MODIFIED + " desc");
        }
        catch (Exception e)
        {
            // A failed query is logged and leaves cursor null, so the method returns an empty
            // list.
            ThrowableExtension.printStackTrace(e);
        }
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    File file = new File(path);
                    // A row is kept only if its file exists on disk and its name passes
                    // isImageName.
                    if (FileUtils.fileExists(path) && isImageName(file.getName()))
                    {
                        result.add(path);
                    }

                }while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    static boolean isImageName(String name)
    {
        // This is a case-sensitive suffix test with no dot required: photo.PNG fails, while any
        // name ending in jpg, such as xjpg, passes.
        return !TextUtils.isEmpty(name) && (name.endsWith("png")
                || name.endsWith("jpg")
                || name.endsWith("jpeg"));
    }

    static boolean isVideoName(String name)
    {
        // Applies the same suffix rule as isImageName, and the scanner inserts names passing it as
        // video rows.
        return !TextUtils.isEmpty(name) && (name.endsWith("mp4")
                || name.endsWith("mpeg")
                || name.endsWith("mpg")
                || name.endsWith("avi")
                || name.endsWith("mov")
                || name.endsWith("3gp")
                || name.endsWith("flv")
                || name.endsWith("mkv")
                || name.endsWith("m3u8"));
    }
}
