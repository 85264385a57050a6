/*
 * Draws each frame into the video encoder's input surface on the caller's GL thread and then
 * restores the caller's EGL state. drawFrame saves the current display, surfaces and context, lets
 * the VideoEncoder2 set itself up once and swap, draws through the inherited matrix and filter,
 * feeds the frame, and then makes the saved state current again, throwing if that fails.
 */
package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.garbeto.media.shortvideo.PtsProvider;
import com.garbeto.media.utils.TimeStatLogger;

/**
 * A renderer for recording
 */
@TargetApi(17)
public class RecordRenderer extends BaseRenderer {
    private VideoEncoder2 encoder;
    private boolean firstSetup;

    private DoubleFrameBuffer frameBuffer;


    private EGLDisplay eglDisplay;
    private EGLSurface drawSurface;
    private EGLSurface readSurface;
    private EGLContext eglContext;
    private boolean timingEnabled;

    /**
     * The pts is only stored on the encoder here; it is stamped on the surface at the next
     * encodeFrame.
     */
    public void setPts(long pts) {
        if (encoder != null) {
            encoder.setPts(pts);
        }
    }

    /**
     * Null until an encoder is attached.
     */
    public PtsProvider getPtsProvider() {
        return encoder != null ? encoder.getRecorder() : null;
    }

    @Override
    public void drawFrame(int texture) {
        captureEglState();
        if (timingEnabled) {
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end saveRenderState");
        }
        // prepare returns true only on its first successful setup, so the drain thread is started
        // once.
        firstSetup = encoder.prepare();
        if (timingEnabled) {
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end Recorder.firstTimeSetup");
        }
        if (firstSetup) {
            encoder.startDrainThread();
            encoder.encodeFrame();
            if (frameBuffer != null) {
                frameBuffer.bind();
            }
            if (timingEnabled) {
                TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end Recorder.startSwapData");
            }
        } else {
            encoder.encodeFrame();
        }

        // Renders nothing while filter is null, as it is after the protected constructor.
        super.drawFrame(texture);
        if (frameBuffer != null) {
            frameBuffer.swap();
        }
        encoder.feedFrame();
        restoreEglContext();
        if (timingEnabled) {
            TimeStatLogger.getInstance().logElapsedNamed(TimeStatLogger.TimingStage.CallStartRecord.getLabel(), "end Recorder.swapBuffer");
            timingEnabled = false;
        }
    }

    private void captureEglState() {
        eglDisplay = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        eglContext = EGL14.eglGetCurrentContext();
    }

    private void restoreEglContext() {
        if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    protected RecordRenderer() {
        super(null);
    }
}
