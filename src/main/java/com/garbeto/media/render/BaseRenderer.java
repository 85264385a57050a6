/*
 * Keeps the geometry of one draw target and folds it into a single transform matrix that the
 * supplied TextureProgram uses to draw a texture. Each setter stores its value and rebuilds the
 * matrix through updateMatrix, so drawFrame always draws with the latest surface size, texture
 * size, rotation, mirroring and offset and only reads the matrix.
 */
package com.garbeto.media.render;

import com.garbeto.media.gl.GlMatrix2;
import com.garbeto.media.gl.TextureProgram;

/**
 * Basic drawing operations for implementing a Renderer
 */
public class BaseRenderer {
    private int surfaceHeight;
    private int surfaceWidth;
    private int textureWidth;
    private int textureHeight;
    private boolean mirrored;
    private int rotation;
    protected float[] matrix = GlMatrix2.identity();

    private int offsetX = 0;
    private int offsetY = 0;

    protected TextureProgram filter;

    public BaseRenderer(TextureProgram filter) {
        this.filter = filter;
    }

    /**
     * Size and rotation setters rebuild the matrix only when a value actually changes, while
     * setOffset and setMirrored rebuild it on every call.
     */
    public void setSurfaceSize(int width, int height) {
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceHeight = height;
            surfaceWidth = width;
            updateMatrix();
        }
    }

    public void setTextureSize(int width, int height) {
        if (width != textureWidth || height != textureHeight) {
            textureHeight = height;
            textureWidth = width;
            updateMatrix();
        }
    }

    public void setRotation(int rotation) {
        if (rotation != this.rotation) {
            this.rotation = rotation;
            updateMatrix();
        }
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        updateMatrix();
    }

    /**
     * Starts from a fresh transform for the rotation and the two sizes, then applies the mirroring
     * flip when enabled, then shifts by the offset in clip units where 2 spans a full axis, so an
     * offsetX of 36 on a 720-wide texture shifts by 0.1; the shift is skipped while textureWidth
     * is 0 to avoid dividing by zero.
     */
    private void updateMatrix() {
        GlMatrix2.computeTransform(matrix, rotation,
                surfaceWidth, surfaceHeight,
                textureWidth, textureHeight);

        if (mirrored) {
            GlMatrix2.flip(matrix, true, false);
        }
        if (textureWidth != 0) {
            GlMatrix2.translate(matrix, 2f * offsetX / textureWidth, 2f * offsetY / textureWidth);
        }
    }

    public void setMirrored(boolean enable) {
        this.mirrored = enable;
        updateMatrix();
    }

    /**
     * Draws nothing when the renderer was built with a null filter.
     */
    public void drawFrame(int texture) {
        if (this.filter != null) {
            this.filter.draw(textureWidth, textureHeight, texture, matrix);
        }
    }
}
