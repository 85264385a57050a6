package com.uc.videomaker.common.media;

import android.os.Environment;

/**
 * The shared folders whose new pictures and videos MediaScanner adds to the MediaStore.
 */
public class MediaDirs {
    public static final String[] SCAN_DIRS = {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(),
    };
}
