package com.garbeto.media.shortvideo.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.garbeto.media.gl.FrameBuffer;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.gl.SurfaceRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a GLSurfaceView that shows decoded video frames: the decoder draws into an
 * external texture whose Surface goes to the SurfaceCallback; each drawn frame is shown through
 * the lookup bitmap with the paster on top and, when one is asked for, also drawn into an
 * offscreen buffer for read-back.
 */
public class PreviewRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView view;
    private SurfaceCallback surfaceListener;
    private GlRenderer input;
    private FrameDrawer frameDrawer;
    private final SurfaceRenderer screenRenderer = new SurfaceRenderer();
    private final SurfaceRenderer outputRenderer = new SurfaceRenderer();
    private FrameBuffer paster;
    private boolean pasterChanged;
    private RenderScreen pendingOutput;
    private final float[] texMatrix = GlMatrix.identity();
    private int width;
    private int height;

    public PreviewRenderer(GLSurfaceView view) {
        this.view = view;
        outputRenderer.setViewportEnabled(true);
    }

    public void setSurfaceListener(SurfaceCallback listener) {
        surfaceListener = listener;
    }

    /**
     * The paster drawn over every frame; its texture is made on the next draw.
     */
    public synchronized void setProcessor(FrameBuffer paster) {
        this.paster = paster;
        pasterChanged = true;
    }

    /**
     * The lookup table the frames are shown through, or null for none.
     */
    public void setBitmap(Bitmap lookup) {
        screenRenderer.setFilterBitmap(lookup);
        outputRenderer.setFilterBitmap(lookup);
    }

    /**
     * The next drawn frame is also drawn into a width x height buffer handed to callback.
     */
    public synchronized void renderToCallback(int width, int height, RenderScreen.OutputCallback callback) {
        pendingOutput = new RenderScreen(width, height, callback);
    }

    public void drawNextFrame() {
        view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        input = new GlRenderer();
        screenRenderer.init();
        outputRenderer.init();
        if (surfaceListener != null) {
            surfaceListener.onSurfaceReady(input.getSurface());
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        if (frameDrawer != null) {
            frameDrawer.release();
        }
        frameDrawer = new FrameDrawer();
        frameDrawer.setTextureId(input.getTextureId());
        frameDrawer.setSize(width, height);
        screenRenderer.setInputSize(width, height);
        screenRenderer.setOutputSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        FrameBuffer paster;
        RenderScreen output;
        synchronized (this) {
            if (pasterChanged && this.paster != null) {
                this.paster.init();
            }
            pasterChanged = false;
            paster = this.paster;
            output = pendingOutput;
            pendingOutput = null;
        }
        input.updateTexImage(texMatrix);
        int texture = frameDrawer.draw(texMatrix);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        screenRenderer.setTextureId(texture);
        screenRenderer.draw();
        if (paster != null) {
            paster.setSize(width, height);
            paster.draw();
        }
        if (output != null) {
            outputRenderer.setTextureId(texture);
            output.draw(outputRenderer, paster);
        }
    }
}
