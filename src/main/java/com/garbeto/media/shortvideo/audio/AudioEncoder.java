/*
 * Encodes audio with one codec, an input thread and an output thread, linked by an unbounded queue
 * of chunks cut to the format's max input size. The input thread returns once it has queued a
 * sample flagged end of stream. It also returns after queuing an empty end-of-stream buffer if its
 * wait on the queue is interrupted. The output thread forwards format changes and encoded buffers
 * to the EncodeListener. When the end-of-stream flag comes out, it reports the end and then stops
 * and releases the codec itself. stop only records its flag and blocks until both threads finish,
 * so end of stream has to be fed through queueInput for it to return.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioEncoder {
    private CodecWrapper codec;
    private int maxInputSize;
    private EncoderInputThread inputThread;
    private EncoderOutputThread outputThread;
    private LinkedBlockingQueue<EncodedSample> inputQueue;

    public AudioEncoder(CodecWrapper c, MediaFormat f) {
        codec = c;
        inputQueue = new LinkedBlockingQueue<>();
        inputThread = new EncoderInputThread(c, inputQueue);
        outputThread = new EncoderOutputThread(c);
        // The format must carry KEY_MAX_INPUT_SIZE, and this value caps each queued chunk.
        maxInputSize = f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    }

    /**
     * Has no guard, and a Thread can be started only once. The codec starts first because each
     * thread begins by fetching its buffer arrays.
     */
    public void start() {
        codec.start();
        inputThread.start();
        outputThread.start();
    }

    public void setEncodeListener(EncodeListener l) {
        outputThread.setListener(l);
    }

    /**
     * Runs on the caller's thread and does not interrupt the input thread. It blocks until an
     * end-of-stream chunk has passed through queueInput and out of the codec.
     */
    public void stop(boolean stopRequested) {
        // The field is volatile and set before the joins, so an end-of-stream buffer that comes
        // out after this point reports this value.
        outputThread.setStopRequested(stopRequested);
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        Logger.info("AudioEncoder", "InputThread joined.");
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        Logger.info("AudioEncoder", "OutputThread joined.");
    }

    /**
     * Runs on the producer's thread. put does not wait, because the queue has no capacity bound.
     */
    public void queueInput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        int bytesLeft = info.size, offset = info.offset;
        // Split the input into chunks no larger than the codec's max input size.
        do {
            // For example, a size of 10000 with a cap of 4096 gives chunks of 4096, 4096 and 1808
            // at offset, offset+4096 and offset+8192. Each chunk keeps the original timestamp and flags.
            // A size of 0 still queues one empty chunk.
            int chunkSize = bytesLeft;
            if (bytesLeft > maxInputSize) {
                Logger.info("AudioEncoder", "Max min buffer size reached.");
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

    private static class EncoderInputThread extends Thread {
        private CodecWrapper codec;
        private LinkedBlockingQueue<EncodedSample> queue;

        EncoderInputThread(CodecWrapper c, LinkedBlockingQueue<EncodedSample> q) {
            codec = c;
            queue = q;
        }

        @Override
        public void run() {
            // Takes a free codec buffer before taking from the queue, so one input buffer stays
            // held while no chunk is waiting.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            while (true) {
                // A negative index means no buffer was freed within 12 ms, and the loop retries.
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
                // Reached only if take was interrupted. The held buffer goes back empty with end
                // of stream, which closes the input side.
                if (s == null) {
                    Logger.info("AudioEncoder", "encode input audioData is null.");
                    codec.queueInputBuffer(inIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }
                MediaCodec.BufferInfo i = s.info;
                ByteBuffer d = s.data;
                // The duplicate has its own position and limit over the chunk's data, set here to
                // the range from offset to offset plus size.
                ByteBuffer dup = d.duplicate();
                ByteBuffer b = inputBuffers[inIndex];
                b.clear();
                dup.position(i.offset);
                dup.limit(i.offset + i.size);
                b.position(0);
                // A chunk larger than the codec buffer is cut to the bytes that fit.
                if (dup.remaining() <= b.remaining()) {
                    b.put(dup);
                } else {
                    dup.limit(b.remaining());
                    b.put(dup);
                }
                codec.queueInputBuffer(inIndex, 0, i.size, i.presentationTimeUs, i.flags);
                // The thread returns at the first chunk that carries the end-of-stream flag.
                if ((s.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.info("AudioEncoder", "encode input eos.");
                    return;
                }
            }
        }
    }

    private static class EncoderOutputThread extends Thread {
        private EncodeListener listener;
        private CodecWrapper codec;
        private MediaCodec.BufferInfo bufferInfo;
        private volatile boolean stopRequested;

        EncoderOutputThread(CodecWrapper c) {
            codec = c;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        void setListener(EncodeListener l) {
            listener = l;
        }

        @Override
        public void run() {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while (true) {
                // Blocks up to 12 ms. A non-negative result is a filled buffer, negative results
                // are statuses handled below, and any other status just loops.
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 12000L);
                if (outIndex >= 0) {
                    // Codec-config data is released without going to the listener.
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
                                listener.onEncodeFinished(stopRequested);
                            }
                            // This thread owns the codec's shutdown and stops and releases it
                            // after reporting the end, so stop only has to join.
                            codec.stop();
                            codec.release();
                            Logger.info("AudioEncoder", "encode output eos.");
                            break;
                        }
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indices returned after this status refer to the new array.
                    outputBuffers = codec.getOutputBuffers();
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Fetches the new output format and passes it to onAudioFormatChange.
                    MediaFormat newFormat = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onAudioFormatChange(newFormat);
                    }
                }
            }
        }
    }

}
