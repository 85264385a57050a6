/*
 * Encodes video frames with a codec while a separate thread drains the encoded output to a
 * callback. The caller sets color format, size and callback, then calls start. Each frame then
 * goes through encodeFrame, which converts it for the codec's color format through LFGlJni and
 * queues it under the caller's timestamp. stop sends end of stream, waits for the drain thread to
 * reach it, then stops and releases the codec. Encoded data, format changes and the finish signal
 * all reach the callback on the drain thread.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.jni.LFGlJni;
import com.garbeto.media.codec.CodecWrapper;

import java.nio.ByteBuffer;

@TargetApi(18)
class ReverseEncoder {

    private CodecWrapper codec;
    private EncodeThread outputThread;
    /**
     * Size frames are converted to; srcWidth and srcHeight in encodeFrame give the size of the
     * incoming data.
     */
    private int width;
    private int height;
    /**
     * One of the two MediaCodecInfo YUV 4:2:0 constants convertFrame handles; any other value
     * makes every converted frame null.
     */
    private int colorFormat;
    private boolean surfaceInput;
    /**
     * Indexed by the slot numbers dequeueInputBuffer returns.
     */
    private ByteBuffer[] inputBuffers;

    ReverseEncoder(CodecWrapper codec) {
        this.codec = codec;
        outputThread = new EncodeThread(this.codec);
    }

    /**
     * Each call asks the codec for a new surface; nothing is kept here.
     */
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

    public void setCallback(EncodeCallback callback) {
        outputThread.setCallback(callback);
    }

    public void start(boolean surfaceInput) {
        // The codec starts before the drain thread, since that thread dequeues output as soon as
        // it runs.
        codec.start();
        outputThread.start();
        this.surfaceInput = surfaceInput;
        if (surfaceInput) {
            inputBuffers = codec.getInputBuffers();
        }
    }

    /**
     * stopRequested goes unchanged to onEncodeFinished. join blocks until the drain thread sees the
     * end-of-stream buffer. Only after that are the codec's stop and release called.
     */
    public void stop(boolean stopRequested) {
        outputThread.setEndRequested(stopRequested);
        if (!surfaceInput) {
            codec.signalEndOfInputStream();
        } else {
            signalEndOfStream();
        }
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
        codec.stop();
        codec.release();
    }

    private void signalEndOfStream() {
        int i;

        // Retries with a 12 ms timeout until an input slot frees, with no limit, then queues one
        // zero byte flagged end of stream at time 0.
        do {
            i = codec.dequeueInputBuffer(12000L);
        } while(i < 0);
        byte[] endByte = new byte[1];
        ByteBuffer inputBuffer = inputBuffers[i];
        inputBuffer.clear();
        inputBuffer.put(endByte, 0, endByte.length);
        codec.queueInputBuffer(i, 0, endByte.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public void encodeFrame(byte[] data, long pts, int srcWidth, int srcHeight) {
        // width and height are the output size, while srcWidth and srcHeight describe data.
        byte[] inputData = convertFrame(data, colorFormat, srcWidth, srcHeight, width, height);

        int i;
        // Blocks, retrying every 12 ms, until the codec offers an input slot.
        do {
            i = codec.dequeueInputBuffer(12000L);
        } while (i < 0);

        if (inputData != null) {
            ByteBuffer inputBuffer = inputBuffers[i];
            inputBuffer.clear();
            inputBuffer.put(inputData, 0, inputData.length);
            codec.queueInputBuffer(i, 0,  inputData.length, pts, 0);
        } else {
            Log.e("Mp4VideoEncoder", "reverse convert frame buffer return null!");
            // A failed conversion still queues the slot, empty, so the dequeued index goes back to
            // the codec.
            codec.queueInputBuffer(i, 0, 0, pts, 0);
        }
    }

    /**
     * Returns null for any color format other than the two handled cases.
     */
    private static byte[] convertFrame(byte[] data, int colorFormat, int srcWidth, int srcHeight, int width, int height) {
        byte[] frame = null;
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                frame = LFGlJni.convertRGBA2NV12(data, srcWidth, srcHeight, width, height, false, 0);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                frame = LFGlJni.convertRGBA2I420(data, srcWidth, srcHeight, width, height, false, 0);
                break;
            default:
                Log.e("Mp4VideoEncoder", "reverse unsupport colorFormat!");
                break;
        }
        return frame;
    }

    interface EncodeCallback {
        void onVideoFormatChange(MediaFormat format);

        /**
         * The buffer is released as soon as the callback returns, and bufferInfo is reused for the
         * next buffer, so both must be consumed or copied inside the call.
         */
        void onVideoData(ByteBuffer bb, MediaCodec.BufferInfo bufferInfo);

        void onEncodeFinished(boolean stopRequested);
    }

    private static class EncodeThread extends Thread {

        private CodecWrapper codec;
        private MediaCodec.BufferInfo bufferInfo;
        /**
         * Set by stop() before end of stream is sent; handed back through onEncodeFinished.
         */
        private boolean endRequested;
        private EncodeCallback callback;

        EncodeThread(CodecWrapper codec) {
            this.codec = codec;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setCallback(EncodeCallback callback) {
            this.callback = callback;
        }

        void setEndRequested(boolean endRequested) {
            this.endRequested = endRequested;
        }

        @Override
        public void run() {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // The loop exits only on an end-of-stream buffer, so join in stop() returns only once
            // end of stream has passed through the codec.
            while (true) {
                int index = codec.dequeueOutputBuffer(bufferInfo, 12000L);
                if (index >= 0) {
                    // Codec-config buffers are released without reaching onVideoData.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(index, false);
                    } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        codec.releaseOutputBuffer(index, false);
                        if (callback != null) {
                            callback.onEncodeFinished(endRequested);
                        }
                        break;
                    } else {
                        ByteBuffer outData = outputBuffers[index];
                        if (callback != null) {
                            callback.onVideoData(outData, bufferInfo);
                        }
                        codec.releaseOutputBuffer(index, false);
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached array goes stale when the codec reports changed output buffers,
                    // so it is fetched again.
                    outputBuffers = codec.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (callback != null) {
                        callback.onVideoFormatChange(outputFormat);
                    }
                }
            }

        }

    }

}
