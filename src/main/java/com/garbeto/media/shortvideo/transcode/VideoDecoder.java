package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.garbeto.media.codec.CodecWrapper;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Decodes the extractor's selected video track onto the surface the codec was configured with,
 * from the first segment's start to the last one's end. Each frame is released to the surface
 * before the listener hears of it, on the decoding thread, so the listener latches every frame it
 * hears of, one it drops included.
 */
@TargetApi(18)
public class VideoDecoder {

    public interface Listener {
        void onFrame(MediaCodec.BufferInfo bufferInfo);

        void onFinished(boolean interrupted);
    }

    private final MediaExtractor extractor;
    private final CodecWrapper codec;
    private Listener listener;
    private long startUs = 0;
    private long endUs = Long.MAX_VALUE;
    private volatile long seekUs = -1;
    private volatile boolean stopRequested;

    public VideoDecoder(MediaExtractor extractor, CodecWrapper codec) {
        this.extractor = extractor;
        this.codec = codec;
    }

    public void setSegments(List<Segment> segments) {
        startUs = segments.get(0).startTime;
        endUs = segments.get(segments.size() - 1).endTime;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Decoding goes on from the sync frame at or before timeUs, and frames from timeUs on are
     * delivered; frames already in the codec are dropped.
     */
    public synchronized void seekTo(long timeUs) {
        seekUs = timeUs;
    }

    /**
     * Ends the input at the next sample; the frames in the codec are still delivered. Mp4Transcoder
     * ends a clip's repeats this way, so onFinished still reports false.
     */
    public void stop() {
        stopRequested = true;
    }

    public void start() {
        codec.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, "VideoDecoder").start();
    }

    private void decode() {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        boolean inputDone = false;
        while (true) {
            long targetUs = seekUs;
            if (targetUs >= 0) {
                codec.flush();
                extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                startUs = targetUs;
                synchronized (this) {
                    if (seekUs == targetUs) {
                        seekUs = -1;
                    }
                }
                inputDone = false;
            }
            if (!inputDone) {
                int index = codec.dequeueInputBuffer(12000);
                if (index >= 0) {
                    ByteBuffer buffer = inputBuffers[index];
                    buffer.clear();
                    int size = extractor.readSampleData(buffer, 0);
                    long timeUs = extractor.getSampleTime();
                    if (size < 0 || timeUs > endUs || stopRequested) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(index, 0, size, timeUs, 0);
                        extractor.advance();
                    }
                }
            }
            int index = codec.dequeueOutputBuffer(info, 12000);
            if (index >= 0) {
                boolean render = info.size > 0 && info.presentationTimeUs >= startUs;
                codec.releaseOutputBuffer(index, render);
                if (render && listener != null) {
                    listener.onFrame(info);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        codec.stop();
        codec.release();
        if (listener != null) {
            listener.onFinished(false);
        }
    }
}
