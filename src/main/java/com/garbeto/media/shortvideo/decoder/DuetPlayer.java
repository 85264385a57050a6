/*
 * Wraps an ExternalTexturePlayer. Callers set a path and listeners, then call prepare(), which
 * starts the engine on first use and renders a frame on every call. play(), stop() and
 * setVideoTrack() reach the engine only once a path is set. Engine error and start events are
 * passed on to the DuetListener. The started flag is the only guard against starting the engine
 * twice, and stop() leaves it set, so a later play() only resumes.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DuetPlayer {

    final String tag = "DebugDuetPlayer";

    private ExternalTexturePlayer engine;
    private boolean started;
    private String path;
    private float volume = 1.0f;
    private DuetListener listener;
    private Releasable finishListener;

    public DuetPlayer() {
        engine = new ExternalTexturePlayer(null);
    }

    public void setDataSource(String path) {
        this.path = path;
        engine.setDataSource(path);
    }

    public void setFinishListener(Releasable finishListener) {
        this.finishListener = finishListener;
    }

    public void setListener(DuetListener listener) {
        this.listener = listener;
        // Every engine error reaches the listener as code 0, so the engine's own error code is not
        // passed on.
        engine.setRenderListener(new PlayerEvents.OnErrorListener() {
            @Override
            public void onError(int error) {
                if (DuetPlayer.this.listener != null) {
                    DuetPlayer.this.listener.onError(0);
                }
            }
        });
        engine.setCompleteListener(new PlayerEvents.OnStartListener() {
            @Override
            public void onStart() {
                if (DuetPlayer.this.listener != null) {
                    DuetPlayer.this.listener.onStart();
                }
                // The finish listener is released each time the engine reports the end of playback.
                if (DuetPlayer.this.finishListener != null) {
                    DuetPlayer.this.finishListener.release();
                }
            }
        });
    }

    public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
        engine.setOnFrameAvailableListener(listener);
    }

    public void setSpeed(float speed) {
        engine.setSpeed(speed);
    }

    public void setMatrix(float[] textureMatrix) {
        // Hands the caller's array to the engine's getTransformMatrix instead of storing it;
        // nothing is kept on this object.
        engine.getTransformMatrix(textureMatrix);
    }

    public void setVolume(float volumes) {
        volume = volumes;
        engine.setTrackVolume(volume);
    }

    /**
     * If play() ran first, started is already true, so initHandler is never called here.
     */
    public int prepare() {
        if (!started) {
            engine.initHandler();
            engine.start();
            started = true;
        }
        return engine.renderFrame();
    }

    public void stop() {
        if (path != null) {
            engine.stop();
        }
    }

    public void play() {
        if (path != null) {
            if (!started) {
                engine.start();
                started = true;
            }
            engine.resume();
        }
    }

    public void setVideoTrack(int track) {
        if (path != null) {
            engine.seekToAsync(track);
        }
    }

    public void seekToStart() {
        engine.seekToAsync(0L);
    }
}
