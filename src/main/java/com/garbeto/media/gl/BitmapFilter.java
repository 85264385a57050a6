package com.garbeto.media.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.garbeto.media.render.DoubleFrameBuffer;

/**
 * Puts a watermark bitmap, stretched over the frame and faded by an alpha, on top of a frame.
 * setWatermark may be called from any thread; the bitmap is uploaded on the next apply.
 */
public class BitmapFilter extends TextureProgram {
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform float alpha;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, textureCoordinate) * alpha;\n" +
            "}";
    private int alphaLocation = -1;
    private float drawAlpha = 1f;
    private volatile Bitmap watermark;
    private volatile float alpha = 1f;
    private volatile boolean changed;
    private int watermarkTexture = -1;
    private final float[] bitmapMatrix = GlMatrix2.flip(GlMatrix.identity(), false, true);

    public BitmapFilter(Context context) {
        super(false, PreviewFilter.VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void initProgram() {
        super.initProgram();
        alphaLocation = GLES20.glGetUniformLocation(programId, "alpha");
    }

    /**
     * A null bitmap removes the watermark.
     */
    public void setWatermark(Bitmap bitmap, float alpha) {
        this.watermark = bitmap;
        this.alpha = alpha;
        changed = true;
    }

    /**
     * Copies input into the frame buffer (swapping it first when swap is set), draws the watermark
     * over it and returns the frame buffer's texture. Without a watermark the input comes back as
     * it is.
     */
    public int apply(boolean swap, DoubleFrameBuffer frameBuffer, int input) {
        if (changed) {
            changed = false;
            watermarkTexture = GlUtil.replaceTexture(watermarkTexture, watermark);
        }
        if (watermarkTexture == -1) {
            return input;
        }
        drawAlpha = 1f;
        renderWithFilter(swap, frameBuffer, input);
        frameBuffer.bind();
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawAlpha = alpha;
        draw(frameBuffer.getWidth(), frameBuffer.getHeight(), watermarkTexture, bitmapMatrix);
        GLES20.glDisable(GLES20.GL_BLEND);
        frameBuffer.unbind();
        return frameBuffer.getTexture();
    }

    @Override
    public void release() {
        super.release();
        if (watermarkTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{watermarkTexture}, 0);
            watermarkTexture = -1;
            changed = true;
        }
    }

    @Override
    protected void bindTexture(int textureId) {
        super.bindTexture(textureId);
        GLES20.glUniform1f(alphaLocation, drawAlpha);
    }
}
