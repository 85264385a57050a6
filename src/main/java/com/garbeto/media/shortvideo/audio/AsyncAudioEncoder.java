/*
 * Encodes audio on two background threads around one codec. queueInput cuts each incoming buffer
 * into chunks no larger than the format's max input size and puts them on an unbounded queue. The
 * input thread copies the chunks into codec input buffers, and the output thread hands encoded
 * buffers to the EncodeListener. start and stop are synchronized and guarded by started, so a
 * repeated call does nothing. stop interrupts the input thread, which then queues end of stream.
 * Once both threads have joined, a ThreadRunner task stops and releases the codec.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.core.thread.ThreadRunner;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AsyncAudioEncoder {
    private CodecWrapper codec;
    /**
     * Caps the bytes in each queued chunk. It is read from KEY_MAX_INPUT_SIZE, so the format
     * passed in must carry that key.
     */
    private int maxInputSize;
    private AsyncInputThread inputThread;
    private AsyncOutputThread outputThread;
    /**
     * Has no capacity bound, so put in queueInput never waits on the input thread. It is the only
     * path from producers to the input thread.
     */
    private LinkedBlockingQueue<EncodedSample> inputQueue;

    private boolean started;

    public AsyncAudioEncoder(CodecWrapper c, MediaFormat f) {
        codec = c;
        inputQueue = new LinkedBlockingQueue<EncodedSample>();
        inputThread = new AsyncInputThread(c, inputQueue);
        outputThread = new AsyncOutputThread(c);
        maxInputSize = f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        // The codec starts before either thread because each thread first fetches the codec's
        // buffer arrays.
        codec.start();
        inputThread.start();
        outputThread.start();
        started = true;
    }

    public void setEncodeListener(EncodeListener l) {
        outputThread.setListener(l);
    }

    public void setIdleListener(IdleListener l) {
        outputThread.setIdleListener(l);
    }

    public synchronized void stop(final boolean stopRequested) {
        if (!started) {
            return;
        }
        // Cleared at once, so a second stop returns right away while the background task is still
        // joining.
        started = false;
        // Join the worker threads and release the codec off the caller's thread.
        ThreadRunner.execute(new Runnable() {
            @Override
            public void run() {
                // The interrupt breaks the input thread's wait on the queue, and that makes it
                // queue an end-of-stream buffer. The output thread leaves its loop only when that
                // flag comes out of the codec.
                inputThread.interrupt();
                // The field is volatile, so the output thread reads this value when it calls
                // onEncodeFinished.
                outputThread.setStopRequested(stopRequested);
                try {
                    inputThread.join();
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                try {
                    outputThread.join();
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // Runs only after both threads have returned, so neither thread touches the codec
                // after it is released.
                codec.stop();
                codec.release();
            }
        });
    }

    /**
     * Runs on the producer's thread. With a size of 5000 and a cap of 2048, it queues 2048, 2048
     * and 904 bytes at offset, offset+2048 and offset+4096, each chunk with the original timestamp
     * and flags. A size of 0 still queues one empty chunk.
     */
    public void queueInput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        int bytesLeft = info.size, offset = info.offset;
        do {
            int chunkSize = bytesLeft;
            if (bytesLeft > maxInputSize) {
                Logger.info("AudioEncode", "Max min buffer size reached.");
                chunkSize = maxInputSize;
            }
            MediaCodec.BufferInfo chunkInfo = new MediaCodec.BufferInfo();
            chunkInfo.set(offset, chunkSize, info.presentationTimeUs, info.flags);
            EncodedSample chunk = MediaUtil.clone(buffer, chunkInfo);
            try {
                inputQueue.put(chunk);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            bytesLeft -= chunkSize;
            offset += chunkSize;
        } while (bytesLeft > 0);
    }

    /**
     * Waits for a free codec input buffer first and only then takes a chunk, so that buffer index
     * stays held while the queue is empty.
     */
    private static class AsyncInputThread extends Thread {
        private CodecWrapper codec;
        private LinkedBlockingQueue<EncodedSample> queue;

        AsyncInputThread(CodecWrapper c, LinkedBlockingQueue<EncodedSample> q) {
            codec = c;
            queue = q;
        }

        @Override
        public void run() {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            while (true) {
                // Returns a negative index after 12 ms without a free buffer, and the loop
                // retries. An interrupt that arrives during this wait stays pending and makes the
                // next take throw.
                int inIndex = codec.dequeueInputBuffer(12000L);
                if (inIndex < 0) {
                    continue;
                }
                EncodedSample s = null;
                try {
                    s = queue.take();
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // s is null only when take was interrupted, which stop causes. The held buffer
                // then goes back empty with the end-of-stream flag, and the thread ends.
                if (s == null) {
                    codec.queueInputBuffer(inIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }
                MediaCodec.BufferInfo i = s.info;
                ByteBuffer d = s.data;
                // Reads through a duplicate so the sample's own position and limit stay untouched.
                // The window runs from the chunk's offset to offset plus size.
                ByteBuffer dup = d.duplicate();
                ByteBuffer b = inputBuffers[inIndex];
                b.clear();
                dup.position(i.offset);
                dup.limit(i.offset + i.size);
                b.position(0);
                // If the chunk is larger than the codec buffer, only the bytes that fit are
                // copied.
                if (dup.remaining() <= b.remaining()) {
                    b.put(dup);
                } else {
                    dup.limit(b.remaining());
                    b.put(dup);
                }
                codec.queueInputBuffer(inIndex, 0, i.size, i.presentationTimeUs, i.flags);
                if ((s.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private class AsyncOutputThread extends Thread {
        private EncodeListener listener;
        private IdleListener idleListener;
        private CodecWrapper codec;
        private MediaCodec.BufferInfo bufferInfo;
        private volatile boolean stopRequested;

        AsyncOutputThread(CodecWrapper c) {
            codec = c;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        void setListener(EncodeListener l) {
            listener = l;
        }

        void setIdleListener(IdleListener l) {
            idleListener = l;
        }

        @Override
        public void run() {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while (true) {
                // Waits up to 12 ms and returns either a buffer index or a negative status.
                // Statuses not matched below, such as a format change, just loop again.
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 12000L);
                if (outIndex >= 0) {
                    // Codec-config buffers are released without reaching the listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outIndex, false);
                    } else {
                        ByteBuffer outputBuffer = outputBuffers[outIndex];
                        if (listener != null) {
                            // The buffer is released right after this call, so the listener must
                            // finish with it or copy it here.
                            listener.onAudioEncode(outputBuffer, bufferInfo);
                        }
                        codec.releaseOutputBuffer(outIndex, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (listener != null) {
                                // Reports the flag given to stop, which stays false if stop was
                                // never called.
                                listener.onEncodeFinished(stopRequested);
                            }
                            break;
                        }
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // After this status the old array no longer matches the indices, so later
                    // buffers are read from the new one.
                    outputBuffers = codec.getOutputBuffers();
                } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Called after each 12 ms wait that produced no output.
                    if(idleListener != null){
                        idleListener.onIdle();
                    }
                }
            }
        }
    }

    public interface IdleListener {
        void onIdle();
    }
}
