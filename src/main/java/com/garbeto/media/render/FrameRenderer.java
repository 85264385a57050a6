/*
 * Declares a GLSurfaceView renderer for recording: completion and recording callbacks, access to
 * its SurfaceTexture, and setters for watermark, beauty, whiteness, smoothness and mirroring, plus
 * release.
 */
package com.garbeto.media.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.garbeto.media.effect.RecordCallback;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public interface FrameRenderer extends GLSurfaceView.Renderer {
    enum Mode {
        NORMAL,
        PK,
    }

    interface Callback2 {
        void onFinished();
    }

    void setCallback(Callback2 cb);

    void setRecordCallback(RecordCallback cb);

    SurfaceTexture getSurfaceTexture();

    void setWatermark(Bitmap bitmap, float ratio);

    void setBeauty(float level);

    void setWhiteness(float level);

    void setSmoothness(float level);

    void setMirrored(boolean mirrored);

    void release();
}
