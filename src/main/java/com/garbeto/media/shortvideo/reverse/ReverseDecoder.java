/*
 * Decodes a video track backwards, one group of pictures (GOP) at a time, on a background thread,
 * and reports each rendered frame with a mirrored timestamp. start() starts the codec and then the
 * thread, whose loop alternates feedInput and drainOutput until finished is set. Each pass seeks
 * to a key frame before targetTime, decodes forward, and renders only frames earlier than
 * targetTime. When a frame reaches targetTime or the stream ends, endGop makes that key frame the
 * next targetTime and starts another pass. All callbacks fire on the decode thread.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.util.Log;

import com.garbeto.media.utils.Logger;
import com.garbeto.media.codec.CodecWrapper;

import java.nio.ByteBuffer;

@TargetApi(18)
class ReverseDecoder {

    private DecodeThread decodeThread;
    private CodecWrapper codec;

    /**
     * videoDuration, in microseconds, is both the first targetTime and the value frame times are
     * mirrored against.
     */
    ReverseDecoder(MediaExtractor extractor, CodecWrapper codec, long videoDuration) {

        extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        this.codec = codec;
        decodeThread = new DecodeThread(this.codec, extractor, videoDuration);
    }

    public void setCallback(DecodeCallback callback) {
        decodeThread.setCallback(callback);
    }

    /**
     * The codec must be started before the thread, because run() asks it for input buffers first.
     */
    public void start() {
        codec.start();
        decodeThread.start();
    }

    /**
     * Only raises the flag and does not wait; the decode thread releases the codec when
     * drainOutput next handles a regular frame.
     */
    public void stop() {
        decodeThread.setCancelled(true);
    }

    private static class DecodeThread extends Thread {

        private CodecWrapper codec;
        private MediaCodec.BufferInfo bufferInfo;
        private ByteBuffer[] inputBuffers;
        /**
         * Exclusive upper bound, in microseconds, of the presentation times rendered in the
         * current pass.
         */
        private long targetTime;
        /**
         * Key-frame time the current pass starts from; endGop turns it into the next pass's
         * targetTime.
         */
        private long seekTime;
        private DecodeCallback callback;
        private boolean inputEnded;
        private boolean finished;
        private MediaExtractor extractor;
        /**
         * Set by seekToLastFrame to the time of the first sync sample at or after 0; passes
         * continue only while seekTime is above it.
         */
        private long videoEndTime;

        /**
         * Written by stop() on another thread, hence volatile.
         */
        private volatile boolean cancelled;
        private long durationUs;

        DecodeThread(CodecWrapper codec, MediaExtractor extractor, long videoDuration) {
            this.codec = codec;
            bufferInfo = new MediaCodec.BufferInfo();
            this.extractor = extractor;
            this.durationUs = videoDuration;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setCallback(DecodeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            inputBuffers = codec.getInputBuffers();
            // seekToLastFrame only records videoEndTime; seekToGop then repositions the extractor
            // so the first pass covers the GOP ending at durationUs.
            seekToLastFrame();
            seekToGop(durationUs);
            // Each iteration offers at most one input sample and takes at most one output buffer,
            // each waiting up to 12 ms.
            while (!finished) {
                feedInput();

                drainOutput();
            }
        }

        public void seekToLastFrame() {
            extractor.seekTo(0L, MediaExtractor.SEEK_TO_NEXT_SYNC);
            videoEndTime = extractor.getSampleTime();
        }

        public void seekToGop(long time) {
            // A time of 0 stops further input without flushing, so only output already queued is
            // drained.
            if (time == 0L) {
                inputEnded = true;
            } else {
                inputEnded = false;
                targetTime = time;
                seekTime = findPreviousKeyframe(time);
                // Drops what the previous pass left queued, including its end of stream, so the
                // codec accepts samples from the new key frame.
                codec.flush();
            }
        }

        // Steps back in 0.5s intervals until a sync sample earlier than the given time is found.
        private long findPreviousKeyframe(long time) {
            // Example: time 2,000,000 gives preTime 1,500,000; if the sync sample at or before
            // that is at 1,000,000, it is returned and the extractor stays there for feedInput. A
            // time at or below 500,000 clamps to 0 and returns at once.
            long preTime = time - 500000;
            if (preTime <= 0) {
                preTime = 0;
            }
            extractor.seekTo(preTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long sampleTime = extractor.getSampleTime();
            if (time > sampleTime || preTime == 0) {
                return sampleTime;
            } else {
                return findPreviousKeyframe(preTime);
            }
        }


        private void feedInput() {
            // Input is not limited to the current GOP: samples are read on until the track ends,
            // and drainOutput cuts the pass off once a frame reaches targetTime.
            if (!inputEnded) {
                int index = codec.dequeueInputBuffer(12000);
                if (index >= 0) {
                    ByteBuffer buffer = inputBuffers[index];
                    buffer.clear();
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    long sampleTime = extractor.getSampleTime();
                    if (sampleSize >= 0) {
                        int flag = 0;
                        if (extractor.getSampleFlags() > 0) {
                            flag = extractor.getSampleFlags();
                        }
                        codec.queueInputBuffer(index, 0, sampleSize, sampleTime, flag);
                        extractor.advance();
                    } else {
                        // Past the last sample: this buffer carries the end of stream.
                        inputEnded = true;
                        codec.queueInputBuffer(index, 0, 0, sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                        Logger.log("LfMedia", "Input video finish.");
                    }
                }
            }
        }

        private void drainOutput() {
            // Negative indexes, such as timeouts or format changes, are ignored here.
            int index = codec.dequeueOutputBuffer(bufferInfo, 12000);
            if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codec.releaseOutputBuffer(index, false);
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // End of stream before a frame at targetTime, as in the last GOP of the track,
                    // also ends the pass.
                    codec.releaseOutputBuffer(index, false);
                    endGop();
                } else {
                    // Empty buffers are neither rendered nor reported, nor is the frame at
                    // targetTime, which the later pass began with.
                    boolean render = bufferInfo.size != 0 && bufferInfo.presentationTimeUs < targetTime;
                    long sampleTime = bufferInfo.presentationTimeUs;
                    codec.releaseOutputBuffer(index, render);
                    if (callback != null && render) {
                        // mirrored timestamp for reverse playback
                        long time = durationUs - sampleTime;
                        callback.onVideoDecode(time);
                    }
                    // Example: with targetTime 2,000,000 and seekTime 1,000,000, frames from
                    // 1,000,000 up to 2,000,000 are rendered and the frame at 2,000,000 ends the
                    // pass; the next pass has targetTime 1,000,000.
                    if (sampleTime >= targetTime) {
                        Log.d("Test", "Gop end");

                        endGop();
                    }
                    // Cancellation is checked only here, after a regular frame; the finished test
                    // skips it when endGop has already released.
                    if (cancelled && !finished) {
                        release();
                        if (callback != null) {
                            callback.onVideoDecodeFinish(true);
                        }
                    }
                }
            }
        }

        private void endGop() {
            if (callback != null) {
                callback.onVideoGopEnd();
            }
            // Example: if the first sync sample is at 0, the pass with seekTime 0 is the last, and
            // the decoder finishes with cancelled set to false.
            if (seekTime > videoEndTime) {
                seekToGop(seekTime);
            } else {
                release();
                if (callback != null) {
                    callback.onVideoDecodeFinish(false);
                }
            }
        }

        private void release() {
            Logger.log("Mp4ReverseDecoder", "Release mediacodec.");
            // Setting finished ends the run loop after the current drainOutput returns.
            finished = true;
            codec.stop();
            codec.release();
        }

    }

    /**
     * Called on the decode thread; onVideoDecode receives the mirrored time, and
     * onVideoDecodeFinish receives true only from the stop() path.
     */
    interface DecodeCallback {
        void onVideoGopEnd();

        void onVideoDecode(long pts);

        void onVideoDecodeFinish(boolean cancelled);
    }
}
