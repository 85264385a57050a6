package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Renders like SurfaceRenderer into a framebuffer of the output size, then a paster if one is
 * set, and reads the pixels back as R, G, B, A bytes, bottom row first, for encoders without an
 * input surface. init, draw, bind and unbind need the GL context.
 */
public class FrameReader extends SurfaceRenderer {
    private int framebuffer;
    private int texture = -1;
    private final int[] bound = new int[1];
    private ByteBuffer buffer;
    private boolean ready;
    private FrameBuffer paster;

    public FrameReader(Bitmap filterBitmap) {
        setFilterBitmap(filterBitmap);
    }

    public FrameReader(int textureId, Bitmap overlayBitmap) {
        setTextureId(textureId);
        setOverlay(overlayBitmap);
    }

    public void setTarget(int textureId) {
        setTextureId(textureId);
    }

    public void setFlipVertical(boolean flip) {
        flipped = flip;
    }

    public void setFlipped(boolean flip) {
        flipped = flip;
    }

    public void setFilter(FrameBuffer paster) {
        this.paster = paster;
    }

    public void setPasterDrawer(FrameBuffer paster) {
        setFilter(paster);
    }

    @Override
    public void init() {
        super.init();
        if (paster != null) {
            paster.init();
        }
        if (texture == -1) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
            texture = GlUtil.createTexture(outputWidth, outputHeight);
            buffer = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4);
        }
    }

    /**
     * Sends the following draws into the reader's framebuffer.
     */
    public void bind() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
    }

    /**
     * Reads what was drawn into the buffer and restores the binding bind found.
     */
    public void unbind() {
        buffer.clear();
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        ready = true;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
    }

    @Override
    public void draw() {
        bind();
        super.draw();
        if (paster != null) {
            paster.draw();
        }
        unbind();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean hasFrame() {
        return ready;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getWidth() {
        return outputWidth;
    }

    public int getHeight() {
        return outputHeight;
    }
}
