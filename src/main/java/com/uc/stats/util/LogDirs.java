/*
 * Resolves the log directory as a "log" folder under the app's external files directory, falling
 * back to the internal files directory, and caches both paths, each ending with a separator.
 */
package com.uc.stats.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class LogDirs {
    private static volatile String baseDir;
    private static volatile String logDir;

    public static String getLogDir(Context context) {
        if (TextUtils.isEmpty(logDir)) {
            // Only the path string is built; the directory itself is not created here.
            logDir = getBaseDir(context) + "log" + File.separator;
        }
        return logDir;
    }

    private static String getBaseDir(Context context) {
        if (TextUtils.isEmpty(baseDir)) {
            if (context.getExternalFilesDir(null) != null) {
                baseDir = context.getExternalFilesDir(null) + File.separator;
            } else {
                baseDir = context.getFilesDir() + File.separator;
            }
        }
        return baseDir;
    }
}
