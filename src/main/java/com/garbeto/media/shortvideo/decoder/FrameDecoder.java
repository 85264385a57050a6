/*
 * Runs a MediaCodec decode loop on a dedicated thread: samples read from a MediaExtractor are
 * queued into a CodecWrapper, and each rendered output buffer is reported to a FrameListener. One
 * ReentrantLock and its Condition coordinate pause, resume and the three kinds of seek with that
 * thread. Each loop pass first calls waitSeek, which may block while paused and applies any
 * pending seek. It then feeds one input sample and drains every ready output. pause, resume and
 * stop return early until start has set running. stop lets the loop end so the thread itself
 * releases the codec and extractor.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.garbeto.media.codec.CodecWrapper;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(18)
public class FrameDecoder {
    private MediaCodec.BufferInfo bufferInfo;
    private MediaExtractor extractor;
    private CodecWrapper codecWrapper;
    private ByteBuffer[] inputBuffers;
    private FrameListener listener;
    /**
     * Read by the decode loop on every pass; once false the loop exits and the thread releases the
     * codec and extractor.
     */
    private volatile boolean running;
    /**
     * Set after the end-of-stream buffer is queued so feedInput goes idle; every seek path clears
     * it so decoding can go on from the new position.
     */
    private volatile boolean inputEnded;
    private volatile boolean seekPending;
    private long seekTimeUs;
    private volatile boolean paused = false;
    /**
     * Set only by previewSeekTo; while set, drainOutput hides frames earlier than seekTimeUs, and
     * waitSeek does not block even though paused is true.
     */
    private volatile boolean pauseSeekDone = false;
    private ReentrantLock lock = new ReentrantLock();
    private DecodeThread decodeThread;
    private Condition condition = lock.newCondition();

    FrameDecoder(MediaExtractor extractor, CodecWrapper wrapper) {
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.extractor = extractor;
        this.codecWrapper = wrapper;
        decodeThread = new DecodeThread();
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }

        // Rewinds to the first sync sample so every start decodes from the beginning.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        running = true;
        inputEnded = false;
        codecWrapper.start();
        // Fetched after the codec starts; feedInput indexes this array with the indices returned
        // by dequeueInputBuffer.
        inputBuffers = codecWrapper.getInputBuffers();
        decodeThread.start();
    }

    public synchronized void pause() {
        if (!running) {
            return;
        }

        if (paused) {
            return;
        }

        pauseDecoding();
    }

    public synchronized void resume() {
        if (!running) {
            return;
        }

        if (!paused) {
            return;
        }

        // Wakes one waiter on the shared condition, which may be the decode thread or a caller
        // blocked in seekTo.
        if (seekPending) {
            lock.lock();
            condition.signal();
            lock.unlock();
        }

        resumeDecoding();
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }

        // Unpausing first keeps the decode thread from staying blocked in waitSeek, so it can see
        // running as false and the join below can return.
        resume();
        running = false;

        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The seek is posted and this blocks until waitSeek performs it and signals. While paused, the
     * decode thread is woken to perform it.
     */
    public void seekTo(long timeUs) {
        lock.lock();
        seekPending = true;
        seekTimeUs = timeUs;
        if (paused) {
            condition.signal();
        }
        try {
            // await gives up the lock while waiting; when not paused, the decode thread picks up
            // seekPending at its next waitSeek.
            condition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        lock.unlock();
    }

    /**
     * Does not block and leaves the decoder paused, but pauseSeekDone keeps the thread decoding
     * until one frame at or past the target is reported. For example, with a target of 2,000,000
     * us and a previous sync sample at 1,500,000 us, frames from 1.5 s up to just before 2 s are
     * rendered to the surface but not reported; the 2 s frame is reported, and the next waitSeek
     * blocks again.
     */
    public void previewSeekTo(long timeUs) {
        lock.lock();
        inputEnded = false;
        seekTimeUs = timeUs;
        seekPending = true;
        paused = true;
        pauseSeekDone = true;
        condition.signal();
        lock.unlock();
    }

    /**
     * Posts the seek without signalling or waiting; it is applied at the next waitSeek pass.
     */
    public void directSeekTo(long timeUs) {
        lock.lock();
        inputEnded = false;
        seekTimeUs = timeUs;
        seekPending = true;
        lock.unlock();
    }

    private void pauseDecoding() {
        lock.lock();
        paused = true;
        lock.unlock();
    }

    private void waitSeek() {
        lock.lock();
        // While paused, the thread blocks here unless a pause-seek is still waiting for its target
        // frame or a seek is pending.
        if (!pauseSeekDone && paused && !seekPending) {
            try {
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekPending) {
            inputEnded = false;
            // Decoding has to start from a sync sample, so the extractor moves to the one at or
            // before the target; drainOutput filters earlier frames only for a preview seek.
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Flushing drops input and output still queued from the old position.
            codecWrapper.flush();
            seekPending = false;
            // Wakes a caller blocked in seekTo.
            condition.signal();
        }
        lock.unlock();
    }

    private void resumeDecoding() {
        lock.lock();
        paused = false;
        condition.signal();
        lock.unlock();
    }

    private void feedInput() {
        if (!inputEnded) {
            // Waits up to 12 ms for a free input buffer; on timeout this pass queues nothing.
            int index = codecWrapper.dequeueInputBuffer(12000);
            if (index >= 0) {
                int size;
                ByteBuffer buffer = inputBuffers[index];
                size = extractor.readSampleData(buffer, 0);
                long timeUs = extractor.getSampleTime();
                // A negative size means the extractor has no more samples, so an empty buffer
                // carrying the end-of-stream flag is queued instead.
                if (size < 0) {
                    codecWrapper.queueInputBuffer(index, 0, 0,
                            0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                } else {
                    int flags = (extractor.getSampleFlags() > 0 ? extractor.getSampleFlags() : 0);
                    codecWrapper.queueInputBuffer(index, 0,
                            size, timeUs, flags);
                    extractor.advance();
                }
            }
        }
    }

    private void drainOutput() {
        // A zero timeout makes this non-blocking; the loop takes every output that is ready and
        // stops at the first negative index.
        int index = codecWrapper.dequeueOutputBuffer(bufferInfo, 0);
        while (index >= 0) {
            // Codec config buffers carry no picture, so they are released without rendering or
            // reporting.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                boolean shouldRender = (bufferInfo.size != 0);
                // Releasing with render set to true sends the frame to the codec's output surface
                // before the listener hears of it; bufferInfo is overwritten by the next dequeue.
                codecWrapper.releaseOutputBuffer(index, shouldRender);
                if (shouldRender) {
                    if (pauseSeekDone) {
                        if (bufferInfo.presentationTimeUs >= seekTimeUs) {
                            pauseSeekDone = false;
                            if (listener != null) {
                                listener.onFrameDecoded(bufferInfo);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFrameDecoded(bufferInfo);
                        }
                    }
                }
                // The thread keeps running after end of stream; feedInput stays idle until a seek
                // clears inputEnded.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                    if (listener != null) {
                        listener.onDecodeFinished(false);
                    }
                    return;
                }
            } else {
                codecWrapper.releaseOutputBuffer(index, false);
            }
            index = codecWrapper.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    private void releaseCodec() {
        codecWrapper.stop();
        codecWrapper.release();
        extractor.release();
    }

    public interface FrameListener {
        void onFrameDecoded(MediaCodec.BufferInfo info);

        void onDecodeFinished(boolean error);
    }

    private class DecodeThread extends Thread {

        @Override
        public void run() {
            while (running) {
                waitSeek();
                feedInput();
                drainOutput();
            }
            releaseCodec();
        }
    }
}
