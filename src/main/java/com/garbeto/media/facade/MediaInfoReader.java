/*
 * Reads a video's width, height, rotation and frame rate from a path through VideoMetadata, built
 * once in the constructor. If that construction throws, the error is printed and every getter
 * returns 0 instead of failing.
 */
package com.garbeto.media.facade;

import com.garbeto.media.shortvideo.metadata.VideoMetadata;

public class MediaInfoReader {
    private VideoMetadata analyzer;

    public MediaInfoReader(String path) {
        try {
            analyzer = new VideoMetadata(path, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        // A 0 result can also mean the file could not be read, so callers cannot tell it from a
        // real zero.
        if (analyzer == null) {
            return 0;
        }
        return analyzer.getWidth();
    }

    public int getHeight() {
        if (analyzer == null) {
            return 0;
        }
        return analyzer.getHeight();
    }

    public int getRotation() {
        if (analyzer == null) {
            return 0;
        }
        return analyzer.getRotation();
    }

    public int getFrameRate() {
        if (analyzer == null) {
            return 0;
        }
        return analyzer.getFrameRate();
    }
}
