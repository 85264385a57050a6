package com.uc.videomaker.common.media;

import android.os.Environment;

import com.uc.videomaker.common.device.PathConfig;

/**
 * The shared folders whose new pictures and videos MediaScanner adds to the MediaStore.
 */
public class MediaDirs {
    public static final String[] SCAN_DIRS = {
            PathConfig.getDcimDir(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
            PathConfig.getMoviesDir(),
    };
}
