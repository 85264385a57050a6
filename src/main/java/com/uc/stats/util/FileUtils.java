/*
 * File helpers that ignore close errors and make sure a directory exists, logging instead of
 * throwing when a step fails.
 */
package com.uc.stats.util;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            // ignore exception
        }
    }

    /**
     * Ensures that the given directory exists.
     */
    public static void ensureDir(File dir) {
        try {
            if (dir == null) {
                Log.d("mack_file", "File.mkdir() failed: " + dir);
            } else {
                // A plain file at this path would make mkdirs fail, so it is deleted first.
                if (dir.exists() && !dir.isDirectory()) {
                    deleteFile(dir);
                }

                // mkdirs also returns false when the directory already exists, so this message is
                // logged in that case too.
                if (!dir.mkdirs()) {
                    Log.d("mack_file", "File.mkdir() failed: " + dir.getAbsolutePath());
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from exists, delete or mkdirs is printed and not rethrown.
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    private static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (!file.delete()) {
            Log.d("mack_file", "File.delete() failed: " + file.getAbsolutePath());
        }
    }
}
