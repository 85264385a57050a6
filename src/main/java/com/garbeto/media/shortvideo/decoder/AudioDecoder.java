/*
 * Decodes one audio stream on a background thread. Each loop pass first honours a pause or pending
 * seek, then moves one extractor sample into the codec and drains at most one decoded buffer to
 * the listener. start must run first, and pause and resume do nothing before it. stop wakes and
 * joins the thread, which then releases the codec and extractor. ioLock keeps caller threads and
 * the decode thread off the extractor and codec at the same time during I/O, while lock and its
 * condition hand pause and seek requests to the loop.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.utils.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * function：音频解码类。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioDecoder {
    /**
     * Target of a directSeekTo, applied by the decode thread before its next input step; it is
     * written and read under ioLock.
     */
    private long directSeekPosition;
    /**
     * Guards the paused and seekPending changes; condition wakes the decode thread on resume, and
     * wakes the seeking caller once the decode thread has done its seek.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * When both locks are taken, ioLock is acquired before lock.
     */
    private ReentrantLock ioLock = new ReentrantLock();
    private boolean directSeekPending = false;

    private MediaExtractor extractor;
    private CodecWrapper codec;

    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Cached after codec.start and indexed by the buffer index the codec returns; outputBuffers is
     * refreshed when the codec reports that its output buffers changed.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private long sampleTime;
    private DecodeListener listener;
    private DecodeThread decodeThread;
    private volatile boolean started;
    private volatile boolean inputEnded;
    private volatile boolean seekPending;
    private volatile boolean paused;
    private long seekPosition;

    public AudioDecoder(MediaExtractor extractor, CodecWrapper codec) {
        this.extractor = extractor;
        this.codec = codec;
        decodeThread = new DecodeThread();
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        ioLock.lock();
        // The extractor is rewound and started is set before the thread launches, so the loop
        // condition holds on entry and the first input reads from the beginning.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        ioLock.unlock();
        started = true;
        inputEnded = false;
        codec.start();
        bufferInfo = new MediaCodec.BufferInfo();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        decodeThread.start();
    }

    /**
     * Only the flag is set; the decode thread finishes its current input and output step and
     * blocks in handleSeekWait on its next pass.
     */
    public synchronized void pause() {
        if (!started) {
            return;
        }
        if (paused) {
            return;
        }
        setPaused();
    }

    public synchronized void resume() {
        if (!started) {
            return;
        }
        if (!paused) {
            return;
        }
        notifyResume();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        // resume runs first so a decode thread parked on the paused condition wakes, sees started
        // false and exits; join then waits until release has freed the codec and extractor.
        resume();
        started = false;
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void seekTo(long timeUs) {
        Logger.log("MagicAudioDecoder", "seekTo lock  " + Thread.currentThread().getName());
        ioLock.lock();
        lock.lock();
        // While paused, the decode thread may be parked in handleSeekWait, so the seek and flush
        // run here on the caller's thread.
        if (paused) {
            inputEnded = false;
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            ioLock.unlock();
        } else {
            // ioLock is dropped before waiting because the decode thread needs it for its input
            // and output steps; await releases lock so handleSeekWait can enter, apply the seek
            // and clear seekPending.
            ioLock.unlock();
            seekPending = true;
            seekPosition = timeUs;
            try {
                while (seekPending) {
                    condition.await();
                }
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        lock.unlock();
        Logger.log("MagicAudioDecoder", "seekTo unlock  " + Thread.currentThread().getName());
    }

    /**
     * 直接进行seek，解码线程在下次输入前刷新解码器
     *
     * @param timeUs seek的目标时间
     */
    public void directSeekTo(long timeUs) {
        Logger.log("DebugEffectEditor", "MagicAudioDecoder directSeekTo " + timeUs);
        ioLock.lock();
        lock.lock();
        // Clearing inputEnded lets input resume even after end of stream was queued.
        inputEnded = false;
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        sampleTime = extractor.getSampleTime();
        directSeekPending = true;
        directSeekPosition = timeUs;
        lock.unlock();
        ioLock.unlock();
    }

    private void setPaused() {
        Logger.log("MagicAudioDecoder", "setPauseState lock  " + Thread.currentThread().getName());
        lock.lock();
        paused = true;
        lock.unlock();
        Logger.log("MagicAudioDecoder", "setPauseState unlock  " + Thread.currentThread().getName());
    }

    /**
     * While paused, waits once until notifyResume signals. It then applies any seek handed over by
     * seekTo and signals the blocked caller; the flush after the extractor seek discards samples
     * queued from the old position.
     */
    private void handleSeekWait() {
        Logger.log("MagicAudioDecoder", "handleWait lock  " + Thread.currentThread().getName());
        lock.lock();
        if (paused) {
            try {
                condition.await();
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (seekPending) {
            inputEnded = false;
            extractor.seekTo(seekPosition, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            seekPending = false;
            condition.signalAll();
        }
        lock.unlock();
        Logger.log("MagicAudioDecoder", "handleWait unlock  " + Thread.currentThread().getName());
    }

    private void notifyResume() {
        Logger.log("MagicAudioDecoder", "pauseNotify lock  " + Thread.currentThread().getName());
        lock.lock();
        paused = false;
        condition.signalAll();
        lock.unlock();
        Logger.log("MagicAudioDecoder", "pauseNotify unlock  " + Thread.currentThread().getName());
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    private class DecodeThread extends Thread {
        @Override
        public void run() {
            while (started) {
                handleSeekWait();
                // started is checked again because stop clears it while the thread may be waiting
                // in handleSeekWait; the break skips a final input and output step.
                if (!started) {
                    break;
                }
                inputDataToCodec();
                outputDataFromCodec();
            }

            // release runs on this thread after the loop ends, so stop's join returns only once
            // the codec and extractor are freed.
            release();
        }
    }

    private void inputDataToCodec() {
        ioLock.lock();
        // Completes a directSeekTo: the extractor is sought again and the codec flushed so no
        // earlier samples remain. The flag clears even when flush throws, which is only logged.
        if (directSeekPending) {
            try {
                extractor.seekTo(directSeekPosition, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                codec.flush();
            } catch (Exception e) {
                Logger.log("DebugEffectEditor","inputDataToMediaCodec isDirectSeekTo mMediaCodec.flush Exception " + e);
            } finally {
                directSeekPending = false;
            }
        }
        if (!inputEnded) {
            int inputIndex = codec.dequeueInputBuffer(12000);
            // A negative index means no input buffer was free within the timeout; the sample stays
            // in the extractor for the next pass.
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer;
                inputBuffer = inputBuffers[inputIndex];
                ((Buffer) inputBuffer).clear();
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                long presentationTimeUs = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    // Negative sample flags are passed as 0, and positive ones go to the codec
                    // unchanged.
                    int flag = extractor.getSampleFlags() > 0 ? extractor.getSampleFlags() : 0;
                    codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, flag);
                    extractor.advance();
                } else {
                    // With inputEnded set, later passes skip input and only drain output until a
                    // seek clears it.
                    inputEnded = true;
                    // Once readSampleData() reports no further sample, an empty buffer flagged end
                    // of stream is queued in place of sample data.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Logger.log("MagicAudioDecoder", "Input audio finish.");
                }
            }
        }
        ioLock.unlock();
    }

    private void outputDataFromCodec() {
        ioLock.lock();
        int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (outputIndex >= 0) {

            // Codec-config buffers hold setup data rather than decoded audio, so they are returned
            // without reaching the listener.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ByteBuffer outputBuffer = outputBuffers[outputIndex];
                // 该ByteBuffer为解码后的ByteBuffer，可用于保存为PCM或者音频重采样
                if (listener != null) {
                    // The listener has to use or copy the buffer during the call, because it goes
                    // back to the codec right after.
                    listener.onOutputBuffer(outputBuffer, bufferInfo);
                }
                // 必须调用，把缓冲区归还给解码器
                codec.releaseOutputBuffer(outputIndex, false);

                // The end-of-stream buffer is first delivered to the listener and then reported as
                // finished; the loop keeps running, so a later seek can decode again.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) ==
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Logger.log("MagicAudioDecoder", "Decode finish.");
                    if (listener != null) {
                        listener.onDecodeFinished(false);
                    }
                }
            } else {

                codec.releaseOutputBuffer(outputIndex, false);
            }
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Refreshed so later output indices refer to the codec's new buffer array.
            outputBuffers = codec.getOutputBuffers();
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat mediaFormat = codec.getOutputFormat();
            if (listener != null) {
                listener.onOutputFormatChanged(mediaFormat);
            }
        }
        ioLock.unlock();
    }

    private void release() {
        Logger.log("MagicAudioDecoder", "Release mediacodec. " + Thread.currentThread().getName());
        // Holding ioLock keeps a directSeekTo on another thread from touching the codec or
        // extractor while they are stopped and released.
        ioLock.lock();
        codec.stop();
        codec.release();
        Logger.log("MagicAudioDecoder", "Release MediaExtractor. " + Thread.currentThread().getName());
        extractor.release();
        ioLock.unlock();
    }

    public interface DecodeListener {
        void onOutputFormatChanged(MediaFormat mediaFormat);

        void onOutputBuffer(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);

        /**
         * This class always passes false.
         */
        void onDecodeFinished(boolean isSingleTrack);
    }
}
