/*
 * Decodes an audio track on a dedicated thread. Compressed samples go from a MediaExtractor into a
 * CodecWrapper, and each decoded buffer, the end of stream and any output format change go to a
 * DecoderCallback. start rewinds the extractor, starts the codec and launches DecodeThread. That
 * thread's loop blocks in handleWait while paused, then calls feedInput and drainOutput until stop
 * clears running, after which the thread itself releases the codec and extractor. extractorLock
 * keeps the caller's seekTo from interleaving with the thread's codec and extractor calls, while
 * stateLock and its condition carry the pause state.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.core.util.MediaResources;
import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Asynchronous audio decoder
 */
@TargetApi(18)
public class EffectAudioDecoder {
    private DecoderCallback callback;
    private CodecWrapper codecWrapper;
    private volatile boolean running;
    /**
     * Created once in the constructor, and a Java Thread can only be started once, so each
     * instance gives one decode run.
     */
    private DecodeThread decodeThread;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Guards paused and owns stateCondition, so pause, resume and the decode thread's wait all
     * read the flag under the same lock.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    private Condition stateCondition = stateLock.newCondition();
    private volatile boolean paused;
    private volatile boolean seekPending;
    private MediaExtractor extractor;
    /**
     * Held around extractor and codec work both on the caller side (start, seekTo) and on the
     * decode thread, so a seek never lands in the middle of a read, queue or dequeue.
     */
    private ReentrantLock extractorLock = new ReentrantLock();
    private long seekPositionUs;
    private volatile boolean inputEnded;
    /**
     * Written only by seekTo, so it reports where the extractor landed after the last seek, not
     * the time of the latest decoded buffer.
     */
    private long lastPresentationTimeUs;
    /**
     * Set by seekTo and consumed by feedInput on the decode thread, which seeks again to
     * seekTimeUs and flushes the codec before queuing more input, dropping samples already inside
     * the codec.
     */
    private boolean seekRequested = false;
    private long seekTimeUs;

    public EffectAudioDecoder(MediaExtractor extractor, CodecWrapper codecWrapper) {
        this.extractor = extractor;
        this.codecWrapper = codecWrapper;
        decodeThread = new DecodeThread();
    }

    /**
     * Start the decode.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        extractorLock.lock();
        // Rewinds to the first sync sample so decoding begins at the start of the track.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        extractorLock.unlock();
        running = true;
        inputEnded = false;
        codecWrapper.start();
        bufferInfo = new MediaCodec.BufferInfo();
        // Buffer arrays are fetched after the codec starts; feedInput and drainOutput index them
        // with the indices the codec returns.
        inputBuffers = codecWrapper.getInputBuffers();
        outputBuffers = codecWrapper.getOutputBuffers();
        decodeThread.start();
    }

    /**
     * Pause the decoder.
     */
    public synchronized void pause() {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        setPauseState();
    }

    /**
     * Resume the decoder.
     */
    public synchronized void resume() {
        if (!running) {
            return;
        }
        if (!paused) {
            return;
        }
        pauseNotify();
    }

    /**
     * Stop the decode.
     */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            // Resumes first so a paused decode thread blocked in handleWait wakes, sees running
            // false and leaves its loop.
            resume();
            running = false;
        }
        // The join is outside this monitor, so a callback that pauses the decoder from the decode
        // thread does not block it. join(0) waits with no timeout until releaseCodec has run.
        try {
            decodeThread.join(0);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Seek to a specified position for the next decode.
     *
     * @param positionUs
     */
    public void seekTo(long positionUs) {
        // Takes extractorLock, the same lock the decode thread holds across feedInput and
        // drainOutput, so the seek waits for any pass in progress. Clearing inputEnded lets
        // feedInput queue input again after the end of stream was reached.
        extractorLock.lock();
        stateLock.lock();
        inputEnded = false;
        // Seeking here moves the extractor at once so getSampleTime can report where it went;
        // feedInput later seeks to the same position together with the codec flush.
        extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        lastPresentationTimeUs = extractor.getSampleTime();
        seekRequested = true;
        seekTimeUs = positionUs;
        stateLock.unlock();
        extractorLock.unlock();
    }

    /**
     * Only sets the flag; the decode thread sees it at its next handleWait, so one more feed and
     * drain pass can run after pause returns.
     */
    private void setPauseState() {
        Logger.d("EffectAudioDecoder", "setPauseState lock  " + Thread.currentThread().getName());
        stateLock.lock();
        paused = true;
        stateLock.unlock();
        Logger.d("EffectAudioDecoder", "setPauseState unlock  " + Thread.currentThread().getName());
    }

    /**
     * Runs at the top of every loop pass. While paused, the thread parks on stateCondition until
     * pauseNotify signals it; a single await is made, so one wakeup lets the loop go on to its
     * running check.
     */
    private void handleWait() {
        Logger.d("EffectAudioDecoder", "handleWait lock  " + Thread.currentThread().getName());
        stateLock.lock();
        if (paused) {
            try {
                stateCondition.await();
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (seekPending) {
            inputEnded = false;
            extractor.seekTo(seekPositionUs, 0);
            codecWrapper.flush();
            seekPending = false;
            stateCondition.signal();
        }
        stateLock.unlock();
        Logger.d("EffectAudioDecoder", "handleWait unlock  " + Thread.currentThread().getName());
    }

    /**
     * Clears the flag and wakes the waiting decode thread; stop relies on this so a paused thread
     * can leave its loop.
     */
    private void pauseNotify() {
        Logger.d("EffectAudioDecoder", "pauseNotify lock  " + Thread.currentThread().getName());
        stateLock.lock();
        paused = false;
        stateCondition.signal();
        stateLock.unlock();
        Logger.d("EffectAudioDecoder", "pauseNotify unlock  " + Thread.currentThread().getName());
    }

    public void setCallback(DecoderCallback callback) {
        this.callback = callback;
    }

    public long getPresentationTimeUs() {
        return lastPresentationTimeUs;
    }

    /**
     * Queues at most one sample per pass; the dequeue waits with timeout 12000, and nothing is
     * queued when no input buffer is free.
     */
    private void feedInput() {
        extractorLock.lock();
        if (seekRequested) {
            try {
                extractor.seekTo(seekTimeUs, 0);
                codecWrapper.flush();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                seekRequested = false;
            }
        }
        if (!inputEnded) {
            int inputBufferIndex = codecWrapper.dequeueInputBuffer(12000);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                int bufferLength = extractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = extractor.getSampleTime();
                int sampleFlags = extractor.getSampleFlags();
                // Input ends as soon as the extractor cannot advance. In that case the sample just
                // read is queued together with END_OF_STREAM.
                inputEnded = !extractor.advance();
                if (bufferLength >= 0) {
                    int flags = 0;
                    // Only positive extractor flags are passed on; zero or negative values queue
                    // the sample with no flags.
                    if (sampleFlags > 0) {
                        flags = sampleFlags;
                    }
                    // Example: if the last sample is 400 bytes at 2,000,000 µs, it is queued with
                    // length 400, that time and END_OF_STREAM, so no separate empty buffer is
                    // needed.
                    if (inputEnded) {
                        flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        Logger.d("EffectAudioDecoder", "Input audio finish.");
                    }
                    codecWrapper.queueInputBuffer(inputBufferIndex, 0, bufferLength, presentationTimeUs, flags);
                } else if (inputEnded) {
                    codecWrapper.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Logger.d("EffectAudioDecoder", "Input audio finish.");
                }
            }
        }
        extractorLock.unlock();
    }

    /**
     * Dequeues at most one output buffer per pass, under extractorLock so a seek cannot run
     * between the dequeue and the release.
     */
    private void drainOutput() {
        extractorLock.lock();
        int outputBufferIndex = codecWrapper.dequeueOutputBuffer(bufferInfo, 12000);
        if (outputBufferIndex >= 0) {
            // Codec config buffers carry setup data rather than audio, so they are released
            // without reaching the callback.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                if (callback != null) {
                    // The callback runs before releaseOutputBuffer because the buffer goes back to
                    // the codec once released; a callback has to copy any data it keeps.
                    callback.onBufferDecoded(outputBuffer, bufferInfo);
                }
                codecWrapper.releaseOutputBuffer(outputBufferIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Logger.d("EffectAudioDecoder", "Decode finish.");
                    if (callback != null) {
                        // Called on the decode thread with false; the loop keeps running after the
                        // end of stream until stop clears running.
                        callback.onDecodeFinished(false);
                    }
                }
            } else {
                codecWrapper.releaseOutputBuffer(outputBufferIndex, false);
            }
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Refreshes the cached array so later indices map to the codec's current output
            // buffers.
            outputBuffers = codecWrapper.getOutputBuffers();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = codecWrapper.getOutputFormat();
            if (callback != null) {
                callback.onFormatChanged(format);
            }
        }
        extractorLock.unlock();
    }

    /**
     * Runs on the decode thread after its loop ends, so stop's join returns only after the codec
     * is stopped and released and the extractor has been passed to MediaResources.
     */
    private void releaseCodec() {
        Logger.d("EffectAudioDecoder", "Release mediacodec. " + Thread.currentThread().getName());
        extractorLock.lock();
        codecWrapper.stop();
        codecWrapper.release();

        Logger.d("EffectAudioDecoder", "Release MediaExtractor. " + Thread.currentThread().getName());
        MediaResources.releaseExtractor(extractor);
        extractorLock.unlock();
    }

    /**
     * Decoder callback.
     */
    public interface DecoderCallback {
        /**
         * A new frame of audio decoded.
         *
         * @param byteBuffer
         * @param bufferInfo
         */
        void onBufferDecoded(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);

        /**
         * Decode finish, a call back on the decode thread.
         *
         * @param success
         */
        void onDecodeFinished(boolean success);

        void onFormatChanged(MediaFormat format);
    }

    private class DecodeThread extends Thread {
        @Override
        public void run() {
            while (running) {
                handleWait();
                // Checked again after handleWait so that once stop has cleared running, a thread
                // returning from the wait leaves before touching the codec.
                if (!running) {
                    break;
                }
                feedInput();
                drainOutput();
            }
            releaseCodec();
        }
    }
}
