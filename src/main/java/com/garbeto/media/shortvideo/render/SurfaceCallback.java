package com.garbeto.media.shortvideo.render;

import android.view.Surface;

/**
 * Told, on the GL thread, of the Surface that video frames are to be decoded into.
 */
public interface SurfaceCallback {
    void onSurfaceReady(Surface surface);
}
