package com.garbeto.media.shortvideo.metadata;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;

/**
 * Size, rotation, duration (ms) and bitrate (bps) of a media file, read once in the constructor.
 * A value the file does not carry is 0, so an audio file has no size.
 */
public class VideoMetadata {
    private int width;
    private int height;
    private int rotation;
    private long duration;
    private int bitrate;
    private int frameRate;

    /**
     * The frame rate needs a second pass over the file's video track, so it is read only with
     * withFrameRate. A file that cannot be opened throws.
     */
    public VideoMetadata(String path, boolean withFrameRate) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = TextUtils.isEmpty(durationText) ? 0 : Long.parseLong(durationText.trim());
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        if (withFrameRate) {
            frameRate = readFrameRate(path);
        }
    }

    private static int parseInt(String value) {
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }

    private static int readFrameRate(String path) {
        MediaExtractor extractor = null;
        try {
            extractor = MediaUtil.createExtractor(path);
            int index = MediaUtil.getAndSelectVideoTrackIndex(extractor);
            MediaFormat format = index < 0 ? null : extractor.getTrackFormat(index);
            return format != null && format.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 0;
        } catch (IOException e) {
            throw new IllegalArgumentException("can't read " + path, e);
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public long getDuration() {
        return duration;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
