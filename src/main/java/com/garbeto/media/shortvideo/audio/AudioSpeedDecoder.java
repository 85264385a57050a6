/*
 * Decodes an audio track from a MediaExtractor on one background thread and passes each decoded
 * buffer to a DecodeListener. Other threads control it only through shared fields: seekTo records
 * a target under the ReentrantLock, and pause and resume toggle a flag guarded by pauseLock. At
 * the top of each pass, the decode thread applies both in applySeek. It then feeds at most one
 * sample and drains every ready output buffer. At end of stream it seeks back to the last target
 * if looping, or else calls onDecodeFinished and keeps polling. stop ends the loop and joins the
 * thread, and the thread then releases the codec and extractor.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioSpeedDecoder {
    private MediaExtractor extractor;
    private CodecWrapper codec;
    private DecodeListener listener;
    private DecoderThread decodeThread;
    /**
     * Timestamp of the last output buffer that carried data. When a loop ends, it is taken as that
     * loop's length.
     */
    private long lastPresentationTimeUs;
    /**
     * Held while seekTo writes the target and while applySeek reads and applies it, so seekPending
     * and seekTimeUs are always seen together.
     */
    private ReentrantLock lock;
    /**
     * Sum of lastPresentationTimeUs over each completed loop, returned by getLoopedDuration.
     */
    private long loopedDurationUs;
    /**
     * Stays zero until the first end of stream while looping, and seekTo wraps targets only once
     * it is set.
     */
    private long loopLengthUs = 0;
    private long seekTimeUs;
    private volatile boolean running;
    private final Object pauseLock = new Object();
    private volatile boolean paused;
    private volatile boolean looping;
    private volatile boolean inputEnded;
    private volatile boolean seekPending;

    public AudioSpeedDecoder(MediaExtractor x, CodecWrapper y) {
        lock = new ReentrantLock();
        extractor = x;
        codec = y;
        decodeThread = new DecoderThread();
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        // Rewinds the extractor and clears the loop state before the decode thread begins.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        lastPresentationTimeUs = 0;
        running = true;
        loopLengthUs = 0;
        decodeThread.start();
    }

    public synchronized void pause() {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        // The decode thread sees this flag only at its next applySeek, so the current pass can
        // still feed one sample and drain its ready output.
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public synchronized void resume() {
        if (!running) {
            return;
        }
        if (!paused) {
            return;
        }
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        // running is cleared first and the pause wait is woken. A paused thread then leaves
        // awaitResume, skips any seek and exits its loop before the join.
        running = false;
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Can be called from any thread, and only the latest target counts. With a loop length of
     * 5,000,000 µs, a target of 12,000,000 becomes 2,000,000.
     */
    public void seekTo(long t) {
        lock.lock();
        seekPending = true;
        // Once the loop length is known, wrap the seek position into it.
        if (loopLengthUs > 0 && t >= loopLengthUs) {
            seekTimeUs = t % loopLengthUs;
        } else {
            seekTimeUs = t;
        }
        lock.unlock();
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    public long getLoopedDuration() {
        return loopedDurationUs;
    }

    private void awaitResume() {
        synchronized (pauseLock) {
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Waits out any pause first, so a seek made while paused takes effect after resume.
     */
    private void applySeek() {
        awaitResume();
        lock.lock();
        if (seekPending && running) {
            // Clearing inputEnded lets feeding restart after the stream had run out.
            inputEnded = false;
            // The extractor moves to the sync sample at or before the target. flush discards
            // anything still inside the codec, so no output from before the seek follows.
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            lastPresentationTimeUs = seekTimeUs;
            seekPending = false;
        }
        lock.unlock();
    }

    private class DecoderThread extends Thread {
        public DecoderThread() {
            super("audio decode thread");
        }

        @Override
        public void run() {
            // Starts the codec and fetches its buffer arrays under the lock, so a seekTo arriving
            // during setup waits for it.
            lock.lock();
            codec.start();
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            lock.unlock();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (running) {
                applySeek();
                // applySeek may have waited out a pause during which stop was called.
                if (!running) {
                    break;
                }

                if (!inputEnded) {
                    // Feeds at most one sample per pass. If no buffer frees up within 12 ms,
                    // feeding is skipped for this pass.
                    int inIndex = codec.dequeueInputBuffer(12000L);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inIndex];
                        buffer.clear();
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        long presentationTimeUs = extractor.getSampleTime();
                        // A negative size means the extractor has no more samples. An empty
                        // end-of-stream buffer is then queued, and feeding stops until a seek
                        // clears inputEnded.
                        inputEnded = sampleSize < 0;
                        if (!inputEnded) {
                            if (sampleSize >= 0) {
                                int flags = 0;
                                // Only positive extractor flags are passed on, and anything else
                                // is queued with no flags.
                                if (extractor.getSampleFlags() > 0) {
                                    flags = extractor.getSampleFlags();
                                }
                                codec.queueInputBuffer(inIndex,
                                        0,
                                        sampleSize,
                                        presentationTimeUs,
                                        flags);
                            }
                        } else {
                            codec.queueInputBuffer(inIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            Logger.info("AudioSpeedDecoder", "Input audio finish.");
                        }
                        extractor.advance();
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 12000L);

                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        outputBuffers = codec.getOutputBuffers();
                        break;
                }

                // After the 12 ms wait above, ready buffers are drained with a zero timeout until
                // a negative status comes back.
                while (outIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outIndex];

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outIndex, false);
                        outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                        if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = codec.getOutputBuffers();
                        }
                        continue;
                    }

                    // An empty end-of-stream buffer keeps the previous timestamp, so it does not
                    // reset the measured loop length.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
                            || bufferInfo.size > 0) {
                        lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                    }
                    if (listener != null) {
                        // A buffer with zero limit and a nonzero offset is logged and not passed
                        // to the listener, but it is still released below.
                        if (outputBuffer.limit() == 0 && bufferInfo.offset > 0) {
                            Logger.warn("AudioSpeedDecoder", "outputBuffer limit == 0.");
                        } else {
                            listener.onAudioDecode(outputBuffer, bufferInfo);
                        }
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Adds this pass's last timestamp to the total and keeps it as the loop
                        // length, then queues a seek back to the current target for the next pass.
                        // For example, a last timestamp of 5,000,000 µs adds 5,000,000 and sets
                        // the loop length to 5,000,000.
                        if (looping) {
                            loopedDurationUs += lastPresentationTimeUs;
                            loopLengthUs = lastPresentationTimeUs;
                            seekTo(seekTimeUs);
                            Logger.info("AudioSpeedDecoder", "Looping, seek to start time.");
                        } else {
                            Logger.info("AudioSpeedDecoder", "Decode finish.");
                            if (listener != null) {
                                listener.onDecodeFinished(false);
                            }
                        }
                    }
                    outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                    if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    }
                }
            }
            // Reached only after stop clears running. The codec and extractor are released here,
            // on the decode thread.
            Logger.info("AudioSpeedDecoder", "Release mediacodec.");
            codec.stop();
            codec.release();
            Logger.info("AudioSpeedDecoder", "Release MediaExtractor.");
            extractor.release();
        }
    }
}
