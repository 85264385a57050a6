package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * Pastes a bitmap (sticker, watermark, overlay) over whatever is bound for drawing, stretched to
 * setSize and blended by its alpha. init and draw need the GL context; setBitmap does not.
 */
public class FrameBuffer {
    private Bitmap bitmap;
    private boolean hd;
    private int width;
    private int height;
    private int texture = -1;
    private TextureProgram program;
    private final float[] matrix = GlMatrix2.flip(GlMatrix.identity(), false, true);

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    /**
     * hd keeps the pasted bitmap smooth when it is scaled (linear filtering); otherwise pixels
     * are taken as they are (nearest).
     */
    public void setBitmap(Bitmap bitmap, boolean hd) {
        this.bitmap = bitmap;
        this.hd = hd;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void init() {
        if (program == null) {
            program = new PreviewFilter();
            program.initProgram();
        }
        if (texture == -1 && bitmap != null) {
            texture = GlUtil.createTexture(bitmap);
            int filter = hd ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        }
    }

    public void create() {
        init();
    }

    /**
     * Draws nothing until init has made the bitmap's texture.
     */
    public void draw() {
        if (texture == -1) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Android bitmaps carry premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        program.draw(width, height, texture, matrix);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
