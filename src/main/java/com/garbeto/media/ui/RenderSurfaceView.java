/*
 * A GLSurfaceView that runs a FrameRenderer in an OpenGL ES 3 context where supported, otherwise
 * ES 2, redrawing only on request. setupRenderer wires the custom context factory, the renderer
 * and the surface callbacks in one go. The renderer reports back through onFinished, which reaches
 * the listener as onSurfaceReady. Surface destruction reaches it as onSurfaceDestroyed.
 */
package com.garbeto.media.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.gles.EglContextManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class RenderSurfaceView extends GLSurfaceView implements FrameRenderer.Callback2 {

    private SurfaceListener surfaceListener;

    public RenderSurfaceView(Context context) {
        super(context);
    }

    public RenderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupRenderer(final FrameRenderer renderer) {
        // ES 3 is asked for only on API 18 or later and only when EglContextManager reports
        // support; otherwise the version is 2.
        final int clientVersion = Build.VERSION.SDK_INT >= 18 && EglContextManager.supportsGles3() ? 3 : 2;
        // GLSurfaceView requires the context factory to be set before setRenderer.
        setEGLContextFactory(new EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
                return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            }
            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                // Runs on the render thread before the context is destroyed, giving the renderer a
                // chance to free its GL objects.
                renderer.release();
                if (egl.eglDestroyContext(display, context) == false) {
                    Log.e("DefaultContextFactory", "display : " + display + " context : " + context);
                }
            }
        });
        setEGLContextClientVersion(clientVersion);
        setRenderer(renderer);
        renderer.setCallback(this);
        // Frames are drawn only when requestRender is called, not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        SurfaceHolder holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Added next to GLSurfaceView's own holder callback; it only logs and forwards
        // destruction.
        holder.addCallback(surfaceCallback);
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.log("LfMedia", "SurfaceView destroy");
            if (surfaceListener != null) {
                surfaceListener.onSurfaceDestroyed();
            }
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.log("LfMedia", "SurfaceView created");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.log("LfMedia", "SurfaceView width:" + width + " height:" + height);
        }
    };

    public void setSurfaceListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    @Override
    public void onFinished() {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceReady();
        }
    }

    public interface SurfaceListener {
        void onSurfaceReady();
        void onSurfaceDestroyed();
    }
}
