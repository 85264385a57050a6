package com.garbeto.media.shortvideo.render;

import com.garbeto.media.gl.FrameBuffer;
import com.garbeto.media.gl.SurfaceRenderer;
import com.garbeto.media.render.DoubleFrameBuffer;

/**
 * An offscreen target of a fixed size: one frame is drawn into it, stretched over the whole
 * buffer, and the buffer is handed to the callback, which binds it and reads it back.
 */
public class RenderScreen {

    public interface OutputCallback {
        void onFrameReady(DoubleFrameBuffer buffer);
    }

    private final DoubleFrameBuffer buffer;
    private final OutputCallback callback;

    RenderScreen(int width, int height, OutputCallback callback) {
        buffer = new DoubleFrameBuffer(width, height, false);
        this.callback = callback;
    }

    /**
     * Needs the GL context; the buffer is deleted once the callback returns.
     */
    void draw(SurfaceRenderer renderer, FrameBuffer paster) {
        buffer.bind();
        renderer.setOutputSize(buffer.getWidth(), buffer.getHeight());
        renderer.setViewport(0, 0, buffer.getWidth(), buffer.getHeight());
        renderer.draw();
        if (paster != null) {
            paster.setSize(buffer.getWidth(), buffer.getHeight());
            paster.draw();
        }
        buffer.unbind();
        callback.onFrameReady(buffer);
        buffer.release();
    }
}
