/*
 * Contract for frame sources that a renderer polls. The caller sets a path and size, prepares,
 * attaches a surface and starts the source, then calls getFrame to get Frame objects that carry a
 * texture ID and a presentation time. Seek, loop and stop controls complete the contract.
 */
package com.garbeto.media.shortvideo.decoder;

import android.opengl.EGLSurface;

import com.garbeto.media.gles.EglContextManager;

public interface TextureProvider {

    /**
     * A texture ID of -1, which VideoTextureProvider publishes, means the image went to that
     * provider's output Surface rather than to a GL texture.
     */
    class Frame {
        public int textureId;
        public long ptsUs;

        Frame(int textureId, long timestampUs) {
            this.textureId = textureId;
            this.ptsUs = timestampUs;
        }
    }

    interface ReadyListener {
        void onFrameAvailable();
    }

    interface FrameCallback {
        void onFrame(Frame frame);
        void onReady(boolean ready);
    }

    void releaseResources();

    void setSize(int width, int height);

    void attachSurface(EglContextManager manager, EGLSurface surface);

    void setErrorListener(PlayerEvents.OnErrorListener listener);

    void setReadyListener(ReadyListener readyListener);

    void onFrameReleased(Frame frame);

    void setPath(String path);

    boolean hasNewFrame();

    boolean isSeekable();

    boolean isRealtime();

    boolean prepare();

    int getWidth();

    int getHeight();

    long toRelativeTime(long timeUs);

    float[] getTransformMatrix();

    void start();

    boolean isEndOfStream();

    boolean isPrepared();

    void onStop();

    void enableLoop();

    void disableLoop();

    void stop();

    /**
     * The implementations here return null when they have no frame to hand out.
     */
    Frame getFrame(boolean shouldWait);

    void seekTo(long timeUs);

    void requestSeek(long timeUs);

    void setFrameCallback(FrameCallback frameCallback);
}
