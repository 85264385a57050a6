/*
 * Wraps an encoder CodecWrapper that takes frames either from the Surface returned by
 * getInputSurface or from encodeFrame, which converts RGBA frames to I420 or NV12 according to
 * colorFormat and queues them into codec input buffers. A DrainThread pulls encoded output and
 * forwards format changes, data buffers and end of stream to the EncoderListener. setColorFormat,
 * setSize and setListener are meant to be called before start; encodeFrame needs start(true),
 * since inputBuffers is fetched only then. stop signals end of input, waits for the drain thread
 * to see end of stream, then stops and releases the codec.
 */
package com.garbeto.media.shortvideo.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.jni.LFGlJni;

import java.nio.ByteBuffer;

@TargetApi(18)
public class Mp4VideoEncoder {

    private int colorFormat;
    private int width;
    private int height;

    private CodecWrapper codec;
    private DrainThread drainThread;
    private ByteBuffer[] inputBuffers;
    private boolean byteBufferInput;

    public interface EncoderListener {
        void onOutputFormatChanged(MediaFormat mediaFormat);

        void onOutputBuffer(ByteBuffer encoderOutputBuffer, MediaCodec.BufferInfo outputInfo);

        void onEndOfStream(boolean isFinish);
    }

    public Mp4VideoEncoder(CodecWrapper codec) {
        this.codec = codec;
        // The drain thread is created here but started only in start().
        drainThread = new DrainThread(this.codec);
    }

    public Surface getInputSurface() {
        return codec.createInputSurface();
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(EncoderListener listener) {
        drainThread.setListener(listener);
    }

    public void start(boolean byteBufferInput) {
        codec.start();
        drainThread.start();
        // Decides in stop whether end of input is signalled through the surface or through an
        // input buffer.
        this.byteBufferInput = byteBufferInput;
        if (byteBufferInput) {
            inputBuffers = codec.getInputBuffers();
        }
    }

    public void stop(boolean finished) {
        // This flag is passed to onEndOfStream when the drain thread sees the end-of-stream output
        // buffer.
        drainThread.setEndOfStream(finished);
        if (!byteBufferInput) {
            codec.signalEndOfInputStream();
        } else {
            signalEndOfStream();
        }
        try {
            // Waits until the drain thread leaves its loop on end of stream before the codec is
            // stopped and released.
            drainThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        codec.stop();
        codec.release();
    }

    private void signalEndOfStream() {
        int inputBufferIndex;
        do {
            // Polls with a 12000 us timeout until an input buffer is free.
            inputBufferIndex = codec.dequeueInputBuffer(12000);
        } while (inputBufferIndex < 0);
        // A one-byte buffer carrying the end-of-stream flag ends byte-buffer input.
        byte[] emptyData = new byte[1];
        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
        inputBuffer.clear();
        inputBuffer.put(emptyData, 0, emptyData.length);
        codec.queueInputBuffer(inputBufferIndex, 0, emptyData.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public void encodeFrame(byte[] rgbaFrame, long timestampNanos, int srcWdith, int srcHeight) {
        // Converted from the source size to the size set by setSize.
        byte[] data = convertFrame(rgbaFrame, colorFormat, srcWdith, srcHeight, width, height);
        int inputBufferIndex;
        do {
            inputBufferIndex = codec.dequeueInputBuffer(12000);
        } while (inputBufferIndex < 0);
        if (data != null) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            codec.queueInputBuffer(inputBufferIndex, 0, data.length, timestampNanos, 0);
        } else {
            Log.e("Mp4VideoEncoder", "transcode convert frame buffer return null!");
            // When conversion fails, an empty buffer is still queued so the dequeued index goes
            // back to the codec.
            codec.queueInputBuffer(inputBufferIndex, 0, 0, timestampNanos, 0);
        }
    }

    /**
     * Returns null for any color format other than YUV420 planar or semi-planar.
     */
    private static byte[] convertFrame(byte[] rgbaFrame, int colorFormat, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        byte[] data;
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                data = LFGlJni.convertRGBA2I420(rgbaFrame, srcWidth, srcHeight, dstWidth, dstHeight, false, 0);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                data = LFGlJni.convertRGBA2NV12(rgbaFrame, srcWidth, srcHeight, dstWidth, dstHeight, false, 0);
                break;
            default:
                Log.e("Mp4VideoEncoder", "transcode unsupport colorFormat!");
                data = null;
                break;
        }
        return data;
    }

    private static class DrainThread extends Thread {
        private CodecWrapper codec;
        private MediaCodec.BufferInfo bufferInfo;
        private EncoderListener listener;
        private boolean isEndOfStream;

        DrainThread(CodecWrapper codec) {
            this.codec = codec;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setListener(EncoderListener listener) {
            this.listener = listener;
        }

        void setEndOfStream(boolean finished) {
            isEndOfStream = finished;
        }

        @Override
        public void run() {
            // Cached array, refreshed when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while (true) {
                // Other negative results, such as a timeout, simply loop again.
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (outputBufferIndex >= 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is not passed to the listener.
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        continue;
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        if (listener != null) {
                            // The loop ends only here, after the end-of-stream buffer has been
                            // released.
                            listener.onEndOfStream(isEndOfStream);
                        }
                        break;
                    }
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    if (listener != null) {
                        listener.onOutputBuffer(outputBuffer, bufferInfo);
                    }
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onOutputFormatChanged(outputFormat);
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                }
            }
        }
    }
}
