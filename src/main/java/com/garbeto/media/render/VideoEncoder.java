/*
 * Encodes pushed raw frames with a MediaCodec video encoder running on two threads. pushFrame
 * stamps each accepted frame with the clock's pts and queues it. The input thread converts each
 * frame to the codec's color format and fills input buffers, while the output thread drains
 * encoded buffers and passes format changes and data to the listener. Both threads stop once
 * stopRequested is seen, and whichever finishes last stops and releases the codec. start must run
 * before frames are accepted, since pushFrame drops everything while encoder is null.
 */
package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.encoder.VideoEncoderHelper;
import com.garbeto.media.jni.LFGlJni;
import com.garbeto.media.shortvideo.PtsProvider;
import com.garbeto.media.utils.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoder {
    private VideoConfiguration configuration;
    private PtsProvider clock;
    private EncodeListener sink;

    private InputThread inputThread;
    private OutputThread outputThread;

    private int outWidth;
    private int outHeight;

    private CodecWrapper encoder;
    private BlockingDeque<Frame> frameQueue;
    private boolean paused;
    private boolean readyToStart;
    private boolean stopRequested;

    /**
     * Filled by VideoEncoderHelper.createEncoder with the color format the codec accepts; the
     * input thread reads colorFormat from it for every frame.
     */
    private VideoEncoderHelper.ColorFormatHolder state;

    synchronized public boolean start() {
        // Starts only when readyToStart is set, and clears it at once so a second call returns
        // false.
        if (!readyToStart) return false;

        try {
            readyToStart = false;
            stopRequested = false;

            state = new VideoEncoderHelper.ColorFormatHolder();
            encoder = VideoEncoderHelper.createEncoder(configuration, state);
            // The codec is started before the threads, because both threads fetch its buffer
            // arrays as soon as they run.
            encoder.start();

            inputThread.start();
            outputThread.start();
            return true;
        } catch (Exception x) {
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            throw x instanceof RuntimeException ? (RuntimeException) x : new RuntimeException(x);
        }
    }

    private float dropRatio;
    private int frameCounter;
    public void pushFrame(byte[] frame, int width, int height) {
        // Frames are silently dropped while there is no encoder or while paused, and for null data
        // or non-positive sizes.
        if (encoder == null || frame == null || paused) return;
        if (width <= 0 || height <= 0) return;

        // A ratio above 1 keeps only every (int)dropRatio-th frame: with 2.5 the cast gives 2, so
        // the 2nd, 4th, 6th calls pass and the others return.
        if (dropRatio > 1.0) {
            frameCounter ++;
            int rem = frameCounter % (int)dropRatio;
            if (rem != 0) return;
        }

        Frame f = new Frame();
        f.data = frame;
        // The pts is taken when the frame is pushed, not when it is encoded, so time spent waiting
        // in the queue does not shift timestamps.
        f.pts = clock.getPts();
        f.width = width;
        f.height = height;
        frameQueue.add(f);
    }

    private class Frame {
        public byte[] data;
        public long pts;
        public int width;
        public int height;
    }

    private void releaseEncoder() {
        synchronized (VideoEncoder.this) {
            // Runs from both threads. The lock and both finished checks mean only the second
            // thread to finish stops and releases the codec, and the null check keeps that from
            // happening twice.
            if (encoder != null && inputThread.isFinished() && outputThread.isFinished()) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }
        }
    }

    private class InputThread extends Thread {
        VideoEncoder owner;
        private volatile boolean finished;

        @Override
        public void run() {
            try {
                ByteBuffer[] inputBuffers = owner.encoder.getInputBuffers();
                while (!owner.stopRequested) {
                    // take blocks until a frame arrives, so a stop request is noticed only after
                    // the next frame.
                    Frame f = owner.frameQueue.take();
                    if (f == null) continue;

                    // Conversion uses the frame's own size together with the encoder's outWidth ×
                    // outHeight.
                    byte[] data = owner.convertFrame(f.data, owner.state.colorFormat, f.width, f.height);
                    int inputBufferId = -1;
                    do {
                        // Polls in 12 ms steps until the codec frees an input buffer.
                        inputBufferId = owner.encoder.dequeueInputBuffer(12000L);
                    } while (inputBufferId < 0);
                    if (data != null) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(data, 0, data.length);
                        // Each frame is queued with its push-time pts and no flags.
                        owner.encoder.queueInputBuffer(inputBufferId, 0, data.length, f.pts, 0);
                    }
                }
            } catch (Exception e) {
                // Any failure ends the loop, and the thread still marks itself finished so the
                // codec can be released.
                Logger.error("BufferRecorder", "stop:" + Log.getStackTraceString(e));
            }
            setFinished(true);
            owner.releaseEncoder();
        }

        synchronized private void setFinished(boolean finished) {
            this.finished = finished;
        }

        synchronized public boolean isFinished() {
            return this.finished;
        }
    }

    private byte[] convertFrame(byte[] frame, int colorFormat, int width, int height) {
        // Only planar and semi-planar YUV 4:2:0 formats are converted, through convertRGBA2I420
        // and convertRGBA2NV12; any other format yields null.
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            return LFGlJni.convertRGBA2I420(frame, width, height, outWidth, outHeight, false, 0);
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            return LFGlJni.convertRGBA2NV12(frame, width, height, outWidth, outHeight, false, 0);
        }

        return null;
    }

    private class OutputThread extends Thread {
        VideoEncoder owner;
        private volatile boolean finished;
        private MediaCodec.BufferInfo bufferInfo;

        @Override
        public void run() {
            ByteBuffer[] outputBuffers = owner.encoder.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();

            while (! owner.stopRequested) {
                // The timeout is in microseconds, so 12 ms. Negative results carry no buffer: a
                // format change is forwarded to the sink, a buffers change refetches the output
                // buffers, and anything else just polls again.
                int outputBufferIndex = owner.encoder.dequeueOutputBuffer(bufferInfo, 12000L);
                if (outputBufferIndex < 0) {
                    if (outputBufferIndex ==  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = owner.encoder.getOutputFormat();
                        if (owner.sink != null) {
                            owner.sink.onFormatChanged(newFormat);
                        }
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = owner.encoder.getOutputBuffers();
                    }
                    continue;
                }
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                // Codec-config buffers are treated as empty, so they are released without reaching
                // the listener; MediaCodec supplies that setup data in the output format passed to
                // onFormatChanged.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                // Data reaches the listener only when it is non-empty and has a non-negative
                // timestamp. The buffer is released right after onEncodedData returns, so the
                // listener must copy anything it keeps.
                if (bufferInfo.size != 0 && owner.sink != null && bufferInfo.presentationTimeUs >= 0) {
                    owner.sink.onEncodedData(outputBuffer, bufferInfo);
                }
                owner.encoder.releaseOutputBuffer(outputBufferIndex, false);
                // End of stream ends the loop even without a stop request.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.info("LfMedia", "Video end signal arrive");
                    break;
                }
            }

            setFinished(true);
            owner.releaseEncoder();
         }

        synchronized private void setFinished(boolean finished) {
            this.finished = finished;
        }

        synchronized public boolean isFinished() { return this.finished; }
    }
}
