/*
 * Owns one EGL display, config and context for drawing into window surfaces, including recordable
 * ones. supportsGles3 decides once per process whether to request an OpenGL ES 3 context. The
 * constructor initializes the default display, picks an RGB888 recordable config, and creates a
 * GLES3 context that falls back to GLES2, shared with the given context or the thread's current
 * one. Callers then create surfaces, makeCurrent, draw, swapBuffers, and finally destroy their
 * surfaces and call release.
 */
package com.garbeto.media.gles;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

public class EglContextManager {
    public static boolean supportsGles3() {
        // A false result is cached as 2 as well, so calling this before DebugFlags.setContext
        // fixes the answer at GLES2 for the rest of the process.
        if (glesVersion == -1) {
            glesVersion = detectGles3() ? 3 : 2;
        }
        return glesVersion == 3;
    }

    /**
     * -1 means not yet detected, then 3 or 2.
     */
    private static int glesVersion = -1;
    private static boolean detectGles3() {
        Context context = DebugFlags.getContext();
        if (context == null) {
            // can't do this without NierAPI.setContext
            CameraLog.logError("can't determine whether support GLES3 without NierAPI.setContext");
            return false;
        }
        ConfigurationInfo info = null;
        try {
            ActivityManager am =
                    (ActivityManager) DebugFlags.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            }
            info = am.getDeviceConfigurationInfo();
        } catch (Exception ignore) {
        }
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 means 3.0; API
        // 21 is also required, and an exception while querying leaves info null and yields false.
        return info != null && info.reqGlEsVersion >= 0x30000 && Build.VERSION.SDK_INT >= 21;
    }

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config = null;

    public EglContextManager() {
        this(null);
    }

    public EglContextManager(EGLContext sharedContext) {
        if (display != EGL14.EGL_NO_DISPLAY) {
            throw new IllegalStateException("EGL already set up");
        }

        boolean supportGLES3 = supportsGles3();
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major version lands in version[0] and the minor in version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Key and value pairs ended by EGL_NONE; the renderable type follows the same GLES3
        // decision as the context below, so the config fits it.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, supportGLES3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                0x3142, 1, // EGL_RECORDABLE_ANDROID
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one matching config is requested, and the first is used.
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            throw new RuntimeException("unable to setup config");
        }
        config = configs[0];

        if (supportGLES3) {
            int[] contextAttribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                    EGL14.EGL_NONE
            };
            // Without sharedContext, the calling thread's current context becomes the share
            // target; if none is bound, that is EGL_NO_CONTEXT and nothing is shared.
            eglContext = EGL14.eglCreateContext(display, config,
                    sharedContext != null ? sharedContext : EGL14.eglGetCurrentContext(), contextAttribs, 0);
        }
        // Reached when GLES3 is unsupported and also when the GLES3 attempt returned
        // EGL_NO_CONTEXT.
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            int[] contextAttribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            eglContext = EGL14.eglCreateContext(display, config,
                    sharedContext == null ? EGL14.eglGetCurrentContext() : sharedContext, contextAttribs, 0);
        }
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglContext == null) {
            throw new RuntimeException("Failed to create egl context.");
        }

        // Queries the client version actually granted, used only for the log line.
        int[] values = new int[1];
        EGL14.eglQueryContext(display, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION,
                values, 0);
        CameraLog.logDebug("EGLContext created, client version " + values[0]);
    }

    public EGLSurface createWindowSurface(Object surface) {
        // Only a Surface or SurfaceTexture can back a window surface; anything else fails before
        // EGL is called.
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface,
                surfaceAttribs, 0);
        // Any pending EGL error throws here, before the null check.
        checkError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        if (display == EGL14.EGL_NO_DISPLAY) {
            CameraLog.logError("NOTE: makeCurrent w/o display");
        }
        // The same surface serves for drawing and reading; with no display the note is logged, and
        // the failing eglMakeCurrent then throws.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void destroySurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    public void releaseSurface(EGLSurface eglSurface) {
        destroySurface(eglSurface);
    }

    /**
     * makeNothingCurrent and unbind are aliases of releaseCurrent.
     */
    public void makeNothingCurrent() {
        releaseCurrent();
    }

    public void unbind() {
        releaseCurrent();
    }

    /**
     * Unbinds any surface and context from the calling thread; throws if EGL refuses.
     */
    public void releaseCurrent() {
        if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        if (display == EGL14.EGL_NO_DISPLAY) {
            CameraLog.logError("NOTE: swapBuffers w/o display");
        }
        // Failure comes back as false instead of an exception, so callers must check the result.
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        if (display == EGL14.EGL_NO_DISPLAY) {
            CameraLog.logError("NOTE: setPresentationTime w/o display");
        }
        // Sets the timestamp, in nanoseconds, that EGL attaches to the next buffer swapped on this
        // surface, as the EGL_ANDROID_presentation_time extension defines.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
        checkError("setPresentationTime");
    }

    public void release() {
        // Unbinds before destroying the context; surfaces are not tracked, so callers destroy
        // theirs first. Resetting the fields makes a second call a no-op.
        if (display != EGL14.EGL_NO_DISPLAY) {
            releaseCurrent();
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    private void checkError(String msg) {
        int error;
        // The loop throws on the first pending error, so it acts as a single check that reports
        // that code in hex.
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
