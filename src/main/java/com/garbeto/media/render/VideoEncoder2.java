/*
 * Turns rendered GL frames into encoded video. prepare takes a started encoder and its input
 * surface from the CodecManager pool and wraps that surface in an EGL window surface; encodeFrame
 * and feedFrame swap GL output into it; and a DrainThread pulls encoded buffers back out to an
 * EncodeListener. Until prepare has run, encodeFrame and feedFrame return early because eglSurface
 * or encoder is null. The pts stored through setPts is stamped on the surface before each
 * encodeFrame swap.
 */
package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.shortvideo.PtsProvider;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.TimeStatLogger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.nio.ByteBuffer;

@TargetApi(18)
public class VideoEncoder2 {
    private VideoConfiguration configuration;
    private CodecWrapper encoder;
    private Surface inputSurface;
    private EglContextManager eglManager;
    private EGLSurface eglSurface;
    private DrainThread drainThread;
    private PtsProvider recorder;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private boolean stopped;
    private EncodeListener listener;
    private long pts;
    private float frameDivisor;
    private int frameCounter;

    /**
     * Returns true only on the call that does the setup and false on every later one. A pooled
     * entry for this configuration is used first; otherwise one is created and immediately removed
     * again, so this object holds the codec outside the pool.
     */
    public synchronized boolean prepare() {
        if (encoder != null || eglSurface != null) return false;

        CodecManager.VideoCodecEntry entry = CodecManager.getInstance().removeVideoCodec(configuration);
        if (entry == null) {
            CodecManager.getInstance().addVideoCodec(configuration);
            entry = CodecManager.getInstance().removeVideoCodec(configuration);
        }
        encoder = entry.encoder;
        inputSurface = entry.inputSurface;

        eglManager = new EglContextManager();
        TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end create EGLContextManager");
        eglSurface = eglManager.createWindowSurface(entry.inputSurface);
        TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end makeEGLSurface");

        return true;
    }

    public void startDrainThread() {
        drainThread = new DrainThread();
        drainThread.start();
    }

    public PtsProvider getRecorder() {
        return recorder;
    }

    public void setPts(long pts) {
        this.pts = pts;
    }

    public synchronized void encodeFrame() {
        // A negative pts, such as the -1 MainRenderer passes when no timestamp was fetched, skips
        // the swap entirely.
        if (eglSurface == null || pts < 0) return;
        eglManager.setPresentationTime(eglSurface, pts);
        eglManager.swapBuffers(eglSurface);
    }

    public synchronized void feedFrame() {
        if (encoder == null || stopped || eglSurface == null) return;
        // With a divisor above 1 only every n-th frame is passed on
        if (frameDivisor > 1) {
            frameCounter++;
            // The divisor is truncated to an int, so 2.5 acts as 2: frames whose counter is 2, 4,
            // 6 are swapped and the others are dropped.
            if (frameCounter % ((int) frameDivisor) != 0) {
                return;
            }
        }
        eglManager.swapBuffers(eglSurface);
    }

    /**
     * Pulls encoded output from the codec and hands it to the listener until the end of stream.
     */
    private class DrainThread extends Thread {
        VideoEncoder2 encoder = VideoEncoder2.this;

        @Override
        public void run() {
            // Output is read through the buffer array fetched before the loop and again whenever
            // the codec reports that its output buffers changed.
            ByteBuffer[] buffers = encoder.encoder.getOutputBuffers();
            // The only break is on a buffer flagged end of stream.
            while (true) {
                // The timeout is in microseconds, so each call waits up to 12 ms for output.
                int index = encoder.encoder.dequeueOutputBuffer(encoder.bufferInfo, 12000L);
                if (index >= 0) {
                    ByteBuffer buffer = buffers[index];
                    // Buffers with a negative timestamp are not passed on, and each buffer goes
                    // back to the codec right after the callback, so a listener must copy what it
                    // needs before returning.
                    if (encoder.listener != null && encoder.bufferInfo.presentationTimeUs >= 0) {
                        encoder.listener.onEncodedData(buffer, encoder.bufferInfo);
                    }
                    encoder.encoder.releaseOutputBuffer(index, false);
                    if ((encoder.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.info("LfMedia", "Video end signal arrive");
                        break;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    buffers = encoder.encoder.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = encoder.encoder.getOutputFormat();
                    if (encoder.listener != null) {
                        encoder.listener.onFormatChanged(format);
                    }
                } else {
                    // Any other negative index, such as a try-again result after the timeout,
                    // waits 10 ms before polling again.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }
    }
}
