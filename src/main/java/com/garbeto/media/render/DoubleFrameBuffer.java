/*
 * Keeps two offscreen render targets of the same size, each a framebuffer with an attached RGBA
 * texture, and flips between them so one can be read while the other is drawn. index picks the
 * current target and swap flips it. bind creates the current target on first use and binds it, and
 * unbind restores the framebuffer that was bound before. Every method that touches a target issues
 * GL calls and needs the context current.
 */
package com.garbeto.media.render;

import android.opengl.GLES20;

public class DoubleFrameBuffer {
    private int width, height;

    private class FrameBuffer {
        /**
         * ids[0] holds the framebuffer bound before this one, ids[1] this framebuffer and ids[2]
         * its color texture.
         */
        private int[] ids = new int[3];

        FrameBuffer(int width, int height) {
            // Records the current binding first and rebinds it at the end, so creating a target
            // mid-frame does not change where drawing goes; the new texture stays bound on unit 0.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ids, 0);
            GLES20.glGenFramebuffers(1, ids, 1);
            GLES20.glGenTextures(1, ids, 2);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[2]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Linear filtering, clamp-to-edge and no mipmaps let any width and height work under
            // GLES 2.0; the null pixel pointer allocates storage without uploading data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[2], 0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        }

        int bind() {
            // The previous binding is read again on every bind, so unbind returns to whatever
            // framebuffer the caller had bound at that moment.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ids,  0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[1]);
            return ids[1];
        }

        int unbind() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
            return ids[0];
        }

        int getTexture() {
            return ids[2];
        }

        void destroy() {
            GLES20.glDeleteFramebuffers(1, ids, 1);
            GLES20.glDeleteTextures(1, ids, 2);
        }
    }

    private FrameBuffer[] buffers = new FrameBuffer[2];
    private boolean reuse;
    private int index = 0;

    public DoubleFrameBuffer(int width, int height, boolean reuse) {
        this.width = width;
        this.height = height;
        this.reuse = reuse;
    }

    public int bind() {
        // A target is created on its first bind, so one that was never bound reports texture -1
        // from getTexture.
        if (buffers[index] == null) {
            buffers[index] = new FrameBuffer(width, height);
        }
        return buffers[index].bind();
    }

    public void unbind() {
        if (buffers[index] != null) {
            buffers[index].unbind();
        }
    }

    public void swap() {
        // Toggles between 0 and 1 without creating anything.
        index = 1 - index;
    }

    /**
     * Both targets are freed and nulled, so a later bind allocates a fresh one.
     */
    public void release() {
        if (buffers[0] != null) {
            buffers[0].destroy();
            buffers[0] = null;
        }
        if (buffers[1] != null) {
            buffers[1].destroy();
            buffers[1] = null;
        }
    }

    public int getTexture() {
        if (buffers[index] != null) {
            return buffers[index].getTexture();
        }
        return -1;
    }

    public int getWidth() {
        return  width;
    }

    public int getHeight() {
        return height;
    }
}
