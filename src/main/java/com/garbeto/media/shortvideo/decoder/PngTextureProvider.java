/*
 * Serves one OpenGL texture as an endless frame source. attachSurface creates the texture, and
 * each getFrame call returns that same texture stamped with a time that advances by
 * frameDurationUs. Nothing is decoded, so seekTo and requestSeek only set the next timestamp, and
 * the loop calls only flip a flag once start() has run. stop() deletes the texture, after which
 * getFrame returns null until a surface is attached again.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlUtil;
import com.garbeto.media.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PngTextureProvider implements TextureProvider {

    private String path;
    private AtomicBoolean frameAvailable = new AtomicBoolean();
    /**
     * Reported by getWidth and getHeight until setSize replaces them.
     */
    private int width = 540;
    private int height = 960;
    private boolean endOfStream = false;
    private boolean surfaceAttached = false;
    private int textureId =  -1;
    private volatile boolean started;
    private volatile boolean looping = false;
    private volatile boolean released = false;
    private long timestampUs = 0L;
    private final float[] transformMatrix = GlMatrix.identity();
    /**
     * 40,000 us per frame gives 25 timestamps per second: after start, successive getFrame calls
     * report 0, 40,000 and 80,000.
     */
    private final int frameDurationUs = 40000;

    PngTextureProvider() {
    }

    /**
     * Needs a current GL context on the calling thread, since the GLES20 calls act on it; the min
     * filter is nearest, the mag filter linear, and both axes clamp to the edge.
     */
    private void initTexture() {
        int[] textureIDs = new int[1];
        GlUtil.checkGlError("glBindTexture mTextureID");
        GLES20.glGenTextures(1, textureIDs, 0);
        textureId = textureIDs[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
    }

    @Override
    public void attachSurface(EglContextManager manager, EGLSurface surface) {
        // The context manager and EGL surface are not used; attaching only creates the texture and
        // makes isPrepared true.
        initTexture();
        this.surfaceAttached = true;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void setSize(int width, int height) {
        this.height = height;
        this.width = width;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void start() {
        // The timestamp is reset only on the first call; stop() leaves started set, so a later
        // start() keeps the current time.
        if (started) {
            return;
        }
        Logger.log("TemplateTextureProvider", "start");
        this.frameAvailable.set(false);
        this.endOfStream = false;
        started = true;
        this.timestampUs = 0L;
    }

    @Override
    public boolean isEndOfStream() {
        return endOfStream;
    }

    @Override
    public boolean isPrepared() {
        return surfaceAttached;
    }

    @Override
    public synchronized void enableLoop() {
        // Ignored before start(), and does nothing if looping is already set.
        if (!started) return;
        if (looping) return;
        activateLoop();
    }

    @Override
    public synchronized void disableLoop() {
        if (!started) return;
        if (!looping) return;
        deactivateLoop();
    }

    @Override
    public synchronized void stop() {
        Logger.log("PngEffectTextureProvider", "decoder Stop " + this);
        // A second call does nothing, because textureId goes back to -1 after the first deletion.
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }
        Logger.log("PngEffectTextureProvider", "decoder Stop finish" + this);
    }

    @Override
    public void seekTo(long micros) {
        // Sets the next frame's time: seekTo(1000000) makes getFrame report 1,000,000 and then
        // 1,040,000.
        this.timestampUs = micros;
    }

    private void activateLoop() {
        looping = true;
    }

    @Override
    public void requestSeek(long timeUs) {
        // Same as seekTo, but also clears endOfStream.
        this.timestampUs = timeUs;
        this.endOfStream = false;
    }

    private void deactivateLoop() {
        looping = false;
    }

    @Override
    public Frame getFrame(boolean waitForFrame) {
        Logger.log("PngEffectTextureProvider", "DebugFinishBug getTextureFrame");
        // Never blocks and returns the same texture every time; the time is read before it
        // advances, so each frame carries the value set by the last seek or call.
        if (textureId > 0) {
            TextureProvider.Frame frame = new TextureProvider.Frame(textureId, timestampUs);
            timestampUs += frameDurationUs;
            return frame;
        }
        return null;
    }

    @Override
    public void onFrameReleased(Frame frame) {
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    public boolean prepare() {
        return true;
    }

    @Override
    public void onStop() {
    }

    @Override
    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public long toRelativeTime(long when) {
        return 0L;
    }

    @Override
    public void setErrorListener(PlayerEvents.OnErrorListener listener) {
    }

    @Override
    public void setReadyListener(ReadyListener readyListener) {
    }

    @Override
    public void setFrameCallback(FrameCallback frameCallback) {
    }

    @Override
    public boolean hasNewFrame() {
        // Always true, since the same texture can be returned at any time.
        return true;
    }
}
