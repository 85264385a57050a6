/*
 * Drives a MediaCodec decoder on its own worker thread and walks the stream backwards in segments.
 * For each target time it seeks to the sync sample before the target, decodes forward until it
 * reaches the target, and then makes that segment's sync time the next target. The first target is
 * durationUs. The worker ends once a segment starts at or before the first sync sample; it then
 * releases the codec and extractor and calls onFinished. Pause, resume and stop coordinate with
 * the worker through a lock and a condition.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecWrapper;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SampleDecoder {

    /**
     * onTimeUpdate gets durationUs minus the frame's presentation time, onLoop fires at each
     * segment end, and onFinished comes after the worker has released everything.
     */
    public interface DecodeCallback {
        void onTimeUpdate(long timeUs);
        void onFinished();
        void onLoop();
    }

    private MediaExtractor extractor;
    private MediaCodec.BufferInfo bufferInfo;
    private CodecWrapper codec;

    private WorkerThread worker;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean seekPending;
    private volatile boolean endOfInput;
    private long seekTargetUs;
    /**
     * End of the current segment: a frame at or past it ends the segment.
     */
    private long startTimeUs;
    /**
     * Sync sample that the current segment starts from; it also becomes the end of the next
     * segment.
     */
    private long syncTimeUs;
    /**
     * Time of the first sync sample; once syncTimeUs reaches it or goes below it, decoding stops.
     */
    private long endTimeUs;

    private ByteBuffer[] inputBuffers;
    private DecodeCallback callback;
    private ReentrantLock lock = new ReentrantLock();
    private Condition pauseCondition = lock.newCondition();
    private long durationUs;

    SampleDecoder(MediaExtractor extractor, CodecWrapper codec, long durationUs) {
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.extractor = extractor;
        this.codec = codec;
        this.durationUs = durationUs;
        worker = new WorkerThread();
    }

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // running is set here, before the worker begins, so an early stop() still ends it.
        if (running) return;
        running = true;
        worker.start();
    }

    public synchronized void pause() {
        if (!running) return;
        if (paused) return;
        requestPause();
    }

    public synchronized void resume() {
        if (!running) return;
        if (!paused) return;
        requestResume();
    }

    public synchronized void stop() {
        if (!running) return;
        // resume() first wakes a worker parked in applyPendingSeek, so the worker can see running
        // go false; join then waits for it to release the codec and call onFinished.
        resume();
        running = false;
        try {
            worker.interrupt();
            worker.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void seekTo(long timeUs) {
        // A target of 0 stops further input instead of seeking.
        if (timeUs == 0) {
            endOfInput = true;
            return;
        }
        endOfInput = false;
        startTimeUs = timeUs;
        syncTimeUs = findSyncFrame(timeUs);
        codec.flush();
    }

    // Steps back half a second at a time until the sync sample lies before the target.
    private long findSyncFrame(long timeUs) {
        long sync = timeUs - 500000;
        if (sync <= 0) sync = 0;
        // Mode 0 is MediaExtractor.SEEK_TO_PREVIOUS_SYNC.
        extractor.seekTo(sync, 0);
        long time = extractor.getSampleTime();
        // Example: with sync samples every 2 s and a 10 s target, the extractor lands at 8 s,
        // which is before the target, so 8 s is returned. The recursion repeats only while the
        // landing sample is at or after the target, and it stops at 0.
        if (timeUs <= time && sync != 0) {
            return findSyncFrame(sync);
        }
        return time;
    }

    private void requestPause() {
        lock.lock();
        paused = true;
        lock.unlock();
    }

    private class WorkerThread extends Thread {

        @Override
        public void run() {
            codec.start();
            recordEndTime();
            loadInputBuffers();
            feedInput();
            drainOutput();
            // The first segment ends at durationUs: in a 10 s stream with sync samples every 2 s,
            // the segments run 8-10 s, then 6-8 s, down to 0-2 s.
            seekTo(durationUs);

            while (running) {
                applyPendingSeek();
                feedInput();
                drainOutput();
            }
            release();
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    private void applyPendingSeek() {
        lock.lock();
        // A paused worker parks here until requestResume signals; an interrupt also wakes it, and
        // the loop then continues.
        if (paused) {
            try {
                pauseCondition.await();
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (seekPending) {
            endOfInput = false;
            extractor.seekTo(seekTargetUs, 0);
            syncTimeUs = extractor.getSampleTime();
            startTimeUs = seekTargetUs;
            codec.flush();

            seekPending = false;
            pauseCondition.signal();
        }
        lock.unlock();
    }

    private void requestResume() {
        lock.lock();
        paused = false;
        pauseCondition.signal();
        lock.unlock();
    }

    public void recordEndTime() {
        // Seeking to 0 with SEEK_TO_NEXT_SYNC lands on the first sync sample, and its time becomes
        // endTimeUs.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        endTimeUs = extractor.getSampleTime();
    }

    public void loadInputBuffers() {
        // Valid only after codec.start(), which the worker calls just before this.
        inputBuffers = codec.getInputBuffers();
    }

    private void feedInput() {
        if (!endOfInput) {
            // Waits up to 12 ms for a free input buffer; if none comes, nothing is read on this
            // pass.
            int index = codec.dequeueInputBuffer(12000);
            if (index >= 0) {
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                int sampleSize = extractor.readSampleData(buffer, 0);
                long sampleTime = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    int sampleFlags = extractor.getSampleFlags();
                    codec.queueInputBuffer(index, 0, sampleSize, sampleTime, sampleFlags);
                }
                else if (sampleSize == -1) {
                    codec.queueInputBuffer(index, 0, 0, sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                else {
                    if (endOfInput) {
                        codec.queueInputBuffer(index, 0, 0, sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
                endOfInput = !extractor.advance();
            }
        }
    }

    private void drainOutput() {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, 12000);
            if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codec.releaseOutputBuffer(index, false);
                    continue;
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(index, false);
                    if (callback != null) {
                        callback.onLoop();
                    }
                    // End of stream came before the target: onLoop still fires, and the next
                    // segment starts unless the first sync sample has been reached.
                    if (syncTimeUs <= endTimeUs) {
                        running = false;
                        break;
                    }
                    seekTo(syncTimeUs);
                    continue;
                }

                boolean render = bufferInfo.size != 0;
                long ts = bufferInfo.presentationTimeUs;

                codec.releaseOutputBuffer(index, render);

                // The segment's own sync frame is not reported, except when it sits at time 0.
                if (codec != null && callback != null && render && (ts == 0 || ts != syncTimeUs)) {
                    long timeUs = durationUs - ts;
                    callback.onTimeUpdate(timeUs);
                }
                // Reaching the segment end starts the previous segment or, at the first sync
                // sample, ends the worker loop.
                if (ts >= startTimeUs) {
                    if (callback != null) {
                        callback.onLoop();
                    }
                    if (syncTimeUs > endTimeUs) {
                        seekTo(syncTimeUs);
                    }
                    else {
                        running = false;
                        break;
                    }
                }
            }
            else if (MediaCodec.INFO_TRY_AGAIN_LATER == index) {
                // The loop breaks only when no output is ready; other negative indices, such as
                // format changes, make it dequeue again.
                break;
            }
        }
    }

    private void release() {
        codec.stop();
        codec.release();
        extractor.release();
    }
}
