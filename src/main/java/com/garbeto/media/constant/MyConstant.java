package com.garbeto.media.constant;

public class MyConstant {
    /**
     * Folders for the library's temporary files, appended to a storage root.
     */
    public static final String AUDIO_PATH = "/MediaTemp/audio";
    public static final String VIDEO_PATH = "/MediaTemp/video";
    public static final String SAVE_PATH = "/MediaTemp/save";
    public static final String IMAGE_PATH = "/MediaTemp/image";
    /**
     * Free bytes that must be left on storage before recording: 50 MB.
     */
    public static final long LEFT_STORAGE_LIMIT = 50L * 1024 * 1024;
}
