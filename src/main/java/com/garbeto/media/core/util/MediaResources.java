/*
 * Lets cleanup code release a MediaExtractor without its own null check, even when none was
 * created.
 */
package com.garbeto.media.core.util;

import android.media.MediaExtractor;

public class MediaResources {
    /**
     * A null extractor is ignored.
     */
    public static void releaseExtractor(MediaExtractor extractor) {
        if (extractor != null) {
            extractor.release();
        }
    }
}
