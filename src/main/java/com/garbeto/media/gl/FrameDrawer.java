package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.LinkedList;

/**
 * The offscreen pass: draws an OES or 2D input texture, through the input's texture matrix, into
 * a 2D texture of the output size, with the source fitted inside it and an optional overlay on
 * top. draw renders into the pass's own output texture every time; copyTexture renders into a
 * texture of its own that the caller keeps until it hands it back to recycleTexture (or deletes
 * it). GL objects are made by init or on the first draw; all but the setters need the GL context.
 */
public class FrameDrawer {
    private final boolean oes;
    private int inputTexture = -1;
    private int sourceWidth, sourceHeight;
    private int outputWidth, outputHeight;
    private int rotation;
    private float[] transformMatrix = GlMatrix.identity();
    private final float[] posMatrix = GlMatrix.identity();
    private Bitmap overlayBitmap;
    private FrameBuffer overlay;
    private TextureProgram program;
    private int framebuffer;
    private int outputTexture = -1;
    private final LinkedList<Integer> freeTextures = new LinkedList<>();

    /**
     * The input is an external (OES) texture, as a decoder's SurfaceTexture gives.
     */
    public FrameDrawer() {
        this(true);
    }

    public FrameDrawer(boolean oes) {
        this.oes = oes;
    }

    /**
     * target is the input's texture target, GL_TEXTURE_EXTERNAL_OES or GL_TEXTURE_2D.
     */
    public FrameDrawer(int target) {
        this(target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    public void setTextureId(int textureId) {
        inputTexture = textureId;
    }

    public void setInputTexture(int textureId) {
        setTextureId(textureId);
    }

    public void setSourceTexture(int textureId) {
        setTextureId(textureId);
    }

    public void bindInput(int textureId) {
        setTextureId(textureId);
    }

    /**
     * Sets the source and the output size alike.
     */
    public void setSize(int width, int height) {
        setSourceSize(width, height);
        setOutputSize(width, height);
    }

    public void setSourceSize(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;
    }

    /**
     * Takes effect at init; the output texture keeps the size it was made with.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Turns the picture by this many degrees, counterclockwise.
     */
    public void setRotation(int degrees) {
        rotation = degrees;
    }

    /**
     * The texture matrix drawFrame() uses.
     */
    public void setTransformMatrix(float[] matrix) {
        transformMatrix = matrix;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }

    public void init() {
        if (program != null) {
            return;
        }
        program = oes ? new CameraFilter() : new PreviewFilter();
        program.initProgram();
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        outputTexture = GlUtil.createTexture(outputWidth, outputHeight);
        if (overlayBitmap != null) {
            overlay = new FrameBuffer();
            overlay.setBitmap(overlayBitmap);
            overlay.setSize(outputWidth, outputHeight);
            overlay.init();
        }
    }

    /**
     * Returns the output texture, which the next draw overwrites.
     */
    public int draw(float[] texMatrix) {
        init();
        return drawInto(outputTexture, texMatrix);
    }

    public int updateTransform(float[] texMatrix) {
        return draw(texMatrix);
    }

    public int drawFrame() {
        return draw(transformMatrix);
    }

    /**
     * Returns a texture that no later draw touches until it is recycled.
     */
    public int copyTexture(float[] texMatrix) {
        init();
        Integer texture = freeTextures.poll();
        return drawInto(texture != null ? texture : GlUtil.createTexture(outputWidth, outputHeight), texMatrix);
    }

    public int drawFrame(float[] texMatrix) {
        return copyTexture(texMatrix);
    }

    public void recycleTexture(int textureId) {
        freeTextures.add(textureId);
    }

    private int drawInto(int texture, float[] texMatrix) {
        System.arraycopy(texMatrix, 0, program.getTexMatrix(), 0, 16);
        GlMatrix2.fit(posMatrix, GlMatrix2.CENTER_INSIDE, sourceWidth, sourceHeight, outputWidth, outputHeight);
        Matrix.rotateM(posMatrix, 0, rotation, 0f, 0f, 1f);
        // The binding in place before is restored afterwards, so the draw target does not change.
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        program.draw(outputWidth, outputHeight, inputTexture, posMatrix);
        if (overlay != null) {
            overlay.draw();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        return texture;
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public int getTextureId() {
        return outputTexture;
    }

    public int getTexture() {
        return outputTexture;
    }

    public int getWidth() {
        return outputWidth;
    }

    public int getHeight() {
        return outputHeight;
    }

    /**
     * Deletes the program, the framebuffer, the output texture and the recycled ones; textures
     * still held by callers stay theirs.
     */
    public void release() {
        if (program == null) {
            return;
        }
        program.release();
        program = null;
        GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
        GlUtil.deleteTexture(outputTexture);
        outputTexture = -1;
        for (int texture : freeTextures) {
            GlUtil.deleteTexture(texture);
        }
        freeTextures.clear();
    }
}
