/*
 * Shows single frames of a file's video track on a Surface. The constructor selects the video
 * track and starts a decoder bound to the Surface. Each seekTo then jumps the extractor back to a
 * sync frame, flushes the decoder and feeds samples until one frame at or after the target is
 * rendered. seekTo and release are synchronized so a seek never runs while the decoder is being
 * torn down. A null decoder marks a file that could not be opened, and every later call returns
 * early.
 */
package com.garbeto.media.shortvideo.render;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes single frames of a file's video track onto a Surface. A file without a readable video
 * track has duration 0 and seeks do nothing.
 */
public class FrameExtractor {
    private static final String TAG = "FrameExtractor";
    private MediaExtractor extractor;
    private CodecWrapper decoder;
    private long durationUs;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public FrameExtractor(String path, Surface surface) {
        try {
            extractor = MediaUtil.createExtractor(path);
            int track = MediaUtil.getAndSelectVideoTrackIndex(extractor);
            // -1 means the file has no video track; decoder stays null, so seekTo and release do
            // nothing.
            if (track == -1) {
                Logger.e(TAG, "no video track in " + path);
                extractor.release();
                return;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = format.getLong(MediaFormat.KEY_DURATION);
            }
            decoder = CodecFactory.createDecoderWithSurface(format, surface);
            decoder.start();
        } catch (IOException e) {
            Logger.e(TAG, "can't decode " + path + ": " + e);
            // A decoder created before the failure is dropped, so the object falls back to the
            // unopened state.
            decoder = null;
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Stops and releases the decoder and the extractor; later seeks do nothing.
     */
    public synchronized void release() {
        if (decoder == null) {
            return;
        }
        decoder.stop();
        decoder.release();
        decoder = null;
        extractor.release();
    }

    /**
     * In microseconds.
     */
    public long getDuration() {
        return durationUs;
    }

    /**
     * Decodes from the sync frame at or before timeMs (milliseconds) and renders the first frame
     * at or after it; a time past the last frame renders none.
     */
    public synchronized void seekTo(long timeMs) {
        if (decoder == null) {
            return;
        }
        // Milliseconds to microseconds, e.g. 1500 ms becomes 1500000 us.
        long targetUs = timeMs * 1000;
        extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // Flushing discards frames left from an earlier seek so they are not shown for this one.
        decoder.flush();
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        boolean inputEnded = false;
        while (true) {
            if (!inputEnded) {
                // Waits up to 10 ms; output is still drained each pass even when no input buffer
                // was free.
                int index = decoder.dequeueInputBuffer(10000);
                if (index >= 0) {
                    int size = extractor.readSampleData(inputBuffers[index], 0);
                    if (size < 0) {
                        // An empty end-of-stream buffer makes the decoder emit its remaining
                        // frames, so a target past the last sample still ends the loop.
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int index = decoder.dequeueOutputBuffer(info, 10000);
            if (index >= 0) {
                // Frames before the target are decoded only as references and never shown. With a
                // sync frame at 1.0 s and a target of 1.5 s, frames from 1.0 s up to 1.5 s are
                // dropped and the 1.5 s frame is rendered.
                boolean render = info.size != 0 && info.presentationTimeUs >= targetUs;
                decoder.releaseOutputBuffer(index, render);
                if (render || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
