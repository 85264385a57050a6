/*
 * Plays video into an OES texture owned by a SurfaceTexture rather than into a render surface. The
 * decoder writes into surface2, and the SurfaceTexture's frame callback raises frameAvailable and
 * forwards to the caller's listener. renderFrame, called on a thread with a current GL context,
 * latches the newest frame and returns the texture id. initHandler has to run before playback
 * because surface2 is only created there.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(18)
public class ExternalTexturePlayer extends EffectNormalPlayer{
    final String TAG = "DebugDuetPlayer";
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int width, height;
    private Surface surface2;
    /**
     * Set by the SurfaceTexture callback and cleared by renderFrame, so updateTexImage runs once
     * per arrived frame.
     */
    private AtomicBoolean frameAvailable = new AtomicBoolean();

    public ExternalTexturePlayer(Context context){
        super(context);
    }

    /**
     * Creation happens here rather than in the constructor.
     */
    public void initHandler() {
        prepareInternal();
    }

    @Override
    protected Surface getDecodeSurface() {
        // Gives the parent player surface2 as the decoder's output; it is null until initHandler
        // has run.
        return surface2;
    }

    @Override
    protected Surface getRenderSurface() {
        return null;
    }

    public void getTransformMatrix(float[] matrix) {
        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(matrix);
        }
    }

    SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener;

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.onFrameAvailableListener = listener;
    }

    private void prepareInternal() {
        textureId = createOesTexture(true);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surface2 = new Surface(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(internalFrameListener);
        // On KitKat and older, the SurfaceTexture is detached from the context it was created in
        // and textureId is set to -1, so the first renderFrame creates a fresh texture and
        // attaches it on its own GL thread.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            surfaceTexture.detachFromGLContext();
            textureId = -1;
        }
    }

    private SurfaceTexture.OnFrameAvailableListener internalFrameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            frameAvailable.set(true);
            if (onFrameAvailableListener != null) {
                onFrameAvailableListener.onFrameAvailable(surfaceTexture);
            }
        }
    };

    public int renderFrame() {
        synchronized (this) {
            if (textureId == -1) {
                textureId = createOesTexture(true);
                surfaceTexture.attachToGLContext(textureId);
            }

            // compareAndSet clears the flag atomically, so a frame arriving during updateTexImage
            // sets it again and is latched on the next call.
            if (frameAvailable.compareAndSet(true, false) && surfaceTexture != null) {
                surfaceTexture.updateTexImage();
            }
        }
        return textureId;
    }

    private static int createOesTexture(boolean externalOes) {
        int target;

        // Falls back to a 2D texture when OES is not asked for or the API level is below
        // ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && externalOes) {
            target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        } else {
            target = GLES20.GL_TEXTURE_2D;
        }

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    @Override
    public synchronized void waitForRelease() {
        super.waitForRelease();
        surfaceTexture.release();
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
