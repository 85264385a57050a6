package com.uc.videomaker.utils.files;

import java.io.Closeable;

public class StreamUtils {

    /**
     * Null is allowed, and an exception from close is dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }
}
