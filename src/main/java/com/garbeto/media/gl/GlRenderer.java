package com.garbeto.media.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.view.Surface;

/**
 * An external (OES) texture with the SurfaceTexture and Surface a decoder or camera draws into.
 * Create, latch and release it with the GL context current.
 */
public class GlRenderer {
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public GlRenderer() {
        textureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
        setOnFrameAvailableListener(listener);
    }

    /**
     * Latches the newest frame into the texture and writes its texture matrix into matrix.
     */
    public void updateTexImage(float[] matrix) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(matrix);
    }

    public void setMatrix(float[] matrix) {
        updateTexImage(matrix);
    }

    public void release() {
        surface.release();
        surfaceTexture.release();
        GlUtil.deleteTexture(textureId);
    }
}
