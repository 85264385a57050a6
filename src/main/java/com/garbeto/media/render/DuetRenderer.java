/*
 * Extends the main camera renderer to composite a second video, decoded by DuetPlayer into its own
 * texture, with the camera image for duet and follow-shoot record modes. A RenderStage picked by
 * layout, either DuetFilter or PipFilter, maps input and output textures and draws the combined
 * frame, and this class acts as its host by exposing sizes, filters, buffers and the player
 * texture. Each onDrawFrame takes the newest player texture and then starts or stops the player,
 * depending on whether a frame copier or recorder is active and, in follow-shoot modes, on the
 * requested play state. Player frame callbacks request a GL render so new decoded frames show up.
 * The stage and its buffer are rebuilt from drawToScreen whenever the layout no longer matches or
 * after a surface resize.
 */
package com.garbeto.media.render;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.facade.record.RecordMode;
import com.garbeto.media.gl.TextureProgram;
import com.garbeto.media.shortvideo.decoder.DuetListener;
import com.garbeto.media.shortvideo.decoder.DuetPlayer;
import com.garbeto.media.shortvideo.decoder.Releasable;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.VideoConfigSelector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DuetRenderer extends MainRenderer implements RenderStage.StageHost {

    private RenderStage frameSource;
    /**
     * True while the player has been started for the current recording or frame-copy session, so
     * play and stop are each issued only once per transition.
     */
    private boolean mediaStarted = false;
    private VideoConfiguration videoConfig2;
    private float speed;
    private RecordMode recordMode;

    /**
     * In follow-shoot modes, the first frame drawn without recording seeks the player to the start
     * and plays; setRecordMode re-arms it.
     */
    private boolean pendingReset;
    private boolean followShoot;
    private boolean mainEnabled;
    /**
     * Set only when setMainEnabled flips the value; applyPlayState consumes it during recording by
     * restarting the player.
     */
    private boolean mainChanged;

    private DuetPlayer player;

    public enum PlayState {
        PK_PLAYING,
        PK_PAUSED,
        PK_STOPED;
    }

    /**
     * enginePlayState tracks what was last done to the player, while pkPlayState is the requested
     * state that applyPlayState moves it toward.
     */
    private PlayState enginePlayState;
    private PlayState pkPlayState;

    /**
     * Stays -1 until player.prepare first returns a texture, and is then kept across frames that
     * yield none.
     */
    protected int textureId2;
    protected DoubleFrameBuffer frameBuffer2;

    private int outputWidth;
    private int outputHeight;
    private int cropWidth;
    private int cropHeight;

    public DuetRenderer(GLSurfaceView glSurfaceView) {
        super(glSurfaceView);
        textureId2 = -1;
        videoConfig2 = VideoConfiguration.createDefault();

        speed = 1f;
        recordMode = RecordMode.DUET;
        pendingReset = true;
        followShoot = false;
        mainEnabled = true;
        mainChanged = false;
        enginePlayState = PlayState.PK_STOPED;
        pkPlayState = PlayState.PK_STOPED;

        player = new DuetPlayer();
        player.setFrameListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // Requests a redraw so that onDrawFrame picks up the new decoded frame.
                if (glView != null) {
                    glView.requestRender();
                }
            }
        });
    }

    public void setCallback(final DuetListener listener) {
        player.setFinishListener(new Releasable() {
            @Override
            public void release() {
                // When playback finishes in a follow-shoot-main mode with main enabled, the player
                // restarts on track 0, so the clip loops.
                if (mainEnabled && (recordMode == RecordMode.FOLLOW_SHOOT_MAIN_RECORD
                        || recordMode == RecordMode.FOLLOW_SHOOT_MAIN_PLAY)
                        && player != null) {
                    player.stop();
                    player.setVideoTrack(0);
                    player.play();
                }
            }
        });
        player.setListener(listener);
    }

    public void setDataSource(String path) {
        player.setDataSource(path);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        player.setSpeed(this.speed);
    }

    @Override
    public void setWhiteness(float factor) {
        // The factor is passed on to the player as its volume.
        player.setVolume(factor);
    }

    private void resetSource() {
        // Creates a stage for the current layout, replaces the second frame buffer with one of the
        // new configuration's size, and takes the frame size from the stage bounds.
        if (recordMode.isDuetLayout()) {
            frameSource = new DuetFilter(glView.getContext());
        } else {
            frameSource = new PipFilter(glView.getContext());
        }
        frameSource.setHost(this);

        if (frameBuffer2 != null) {
            frameBuffer2.release();
            frameBuffer2 = null;
        }
        updateConfig();
        Rect bounds = frameSource.getBounds();
        frameWidth = bounds.width();
        frameHeight = bounds.height();

        outputWidth = videoConfig2.width;
        outputHeight = videoConfig2.height;
        frameBuffer2 = new DoubleFrameBuffer(outputWidth, outputHeight, false);
        applyRenderers();
    }

    private void ensureSource() {
        if (frameSource == null) {
            resetSource();
        } else {
            boolean isNormal = recordMode.isDuetLayout() && frameSource instanceof PipFilter;
            boolean isDuet = recordMode.isPipLayout() && frameSource instanceof DuetFilter;
            // The stage is rebuilt only when its class no longer fits the layout of the current
            // record mode.
            if (isNormal || isDuet) {
                frameSource.release();
                resetSource();
            }
        }
    }

    private int transformTexture(int texture) {
        return frameSource.mapInput(texture);
    }

    @Override
    protected void drawToScreen(int texture) {
        ensureSource();
        texture = transformTexture(texture);
        int output = applyFilters(texture);

        // The stage may change the camera texture matrix while drawing; the copy restores it
        // afterward, so only the player receives the matrix as it was before onFrame.
        float[] backup = new float[16];
        System.arraycopy(cameraFilter.getTexMatrix(), 0, backup, 0, 16);
        uploadMatrix();

        if (frameSource != null) {
            frameSource.onFrame(output);
        }

        System.arraycopy(backup, 0, cameraFilter.getTexMatrix(), 0, 16);
    }

    @Override
    protected int getFrameTexture() {
        return frameSource != null ? frameSource.getInputId() : -1;
    }

    @Override
    protected int getPreviewTexture() {
        // Requires frameSource to exist, which ensureSource in drawToScreen provides.
        return frameSource.getOutputId();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.debug("LfMedia", "Render surface created");
        super.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        updateConfig();
        // Dropping the stage forces drawToScreen to rebuild it with the new surface sizes and
        // configuration.
        if (frameSource != null) {
            frameSource.release();
            frameSource = null;
        }
    }

    @Override
    protected void configurePreview(BaseRenderer renderer) {
        if (frameSource != null) {
            frameSource.prepare(renderer);
        }
    }

    @Override
    protected void configureRecord(BaseRenderer renderer) {
        if (frameSource != null) {
            frameSource.render(renderer);
        }
    }

    @Override
    protected int passThrough(int texture) {
        // Like getPreviewTexture, this requires an existing stage.
        return frameSource.mapOutput(texture);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until the inherited surface sizes are known.
        if (longSide == 0 || shortSide == 0) {
            return;
        }
        super.updatePts();

        // A negative value means no new frame, so the last texture is kept.
        int textureId = player.prepare();
        if (textureId >= 0) {
            textureId2 = textureId;
        }

        // A frame copier or recorder is active: follow-shoot modes apply the requested play state
        // with restart allowed, and the player is started once.
        if (frameCopier != null || recordRenderer != null) {
            if (followShoot) {
                applyPlayState(true);
            }
            if (!mediaStarted) {
                player.play();
                mediaStarted = true;
            }
        } else {
            // Once recording ends, the player is stopped and the first idle follow-shoot frame
            // restarts it from the start.
            if (mediaStarted) {
                mediaStarted = false;
                player.stop();
            }

            if (pendingReset && followShoot) {
                player.seekToStart();
                player.play();
                pkPlayState = PlayState.PK_PLAYING;
                pendingReset = false;
            } else if (followShoot) {
                applyPlayState(false);
            }
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
        super.onDrawFrame(gl);
    }

    public void setMainEnabled(boolean enabled) {
        // mainChanged is set only on a real change, so repeating the same value does not restart
        // playback.
        mainChanged = enabled != mainEnabled;
        mainEnabled = enabled;
    }

    public void setPkPlayState(PlayState state) {
        pkPlayState = state;
        if (mainEnabled) {
            // Only a pause request while playing acts at once; other requests take effect through
            // applyPlayState on the next frame.
            if (enginePlayState == PlayState.PK_PLAYING && state == PlayState.PK_PAUSED) {
                enginePlayState = state;
                player.stop();
            }
        }
    }

    private void applyPlayState(boolean state) {
        // The state argument is true while recording; a toggled main flag then restarts the player
        // from the start.
        if (state && mainChanged) {
            player.stop();
            player.seekToStart();
            player.play();
            mainChanged = false;
            enginePlayState = PlayState.PK_STOPED;
        } else if (mainEnabled) {
            switch (pkPlayState) {
                case PK_PLAYING:
                    // Resuming from PK_PAUSED plays on without seeking, while PK_STOPED first
                    // seeks to the start; a pause applied here records PK_STOPED, so the next play
                    // restarts from the beginning.
                    if (enginePlayState == PlayState.PK_PAUSED) {
                        player.play();
                        enginePlayState = PlayState.PK_PLAYING;
                    } else if (enginePlayState == PlayState.PK_STOPED) {
                        player.seekToStart();
                        player.play();
                        enginePlayState = PlayState.PK_PLAYING;
                    }
                    break;
                case PK_PAUSED:
                case PK_STOPED:
                    if (enginePlayState == PlayState.PK_PLAYING) {
                        player.stop();
                        enginePlayState = PlayState.PK_STOPED;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateConfig() {
        videoConfig2 = VideoConfigSelector.buildConfiguration(recordMode);
    }

    @Override
    public int getWidth() {
        return frameWidth;
    }

    @Override
    public int getHeight() {
        return frameHeight;
    }

    @Override
    public int getOffsetX() {
        return surfaceWidth;
    }

    @Override
    public int getOffsetY() {
        return surfaceHeight;
    }

    @Override
    public TextureProgram getFilter() {
        return cameraFilter;
    }

    @Override
    public VideoConfiguration getVideoConfig() {
        return videoConfig2;
    }

    @Override
    public DoubleFrameBuffer getFrameBuffer() {
        return frameBuffer2;
    }

    @Override
    public TextureProgram getPreviewFilter() {
        return previewFilter;
    }

    @Override
    public int getOutputWidth() {
        // Output size is reported as long side by short side.
        return longSide;
    }

    @Override
    public int getOutputHeight() {
        return shortSide;
    }

    @Override
    public int getPreviewWidth() {
        return cropHeight;
    }

    @Override
    public int getPreviewHeight() {
        return cropWidth;
    }

    @Override
    public int getPlayerTextureId() {
        return textureId2;
    }

    private void uploadMatrix() {
        player.setMatrix(cameraFilter.getTexMatrix());
    }

    @Override
    public DoubleFrameBuffer getOutputBuffer() {
        // Returns the inherited frame buffer, whereas getFrameBuffer returns the second buffer
        // sized by videoConfig2.
        return frameBuffer;
    }

    @Override
    public RecordMode getRecordMode() {
        return recordMode;
    }

    public synchronized void setRecordMode(RecordMode mode) {
        // Switching between DUET and FOLLOW_SHOOT_MAIN_RECORD, or from FOLLOW_SHOOT_MAIN_PLAY to
        // DUET, re-arms the restart and re-enables main playback.
        if ((recordMode == RecordMode.DUET && mode == RecordMode.FOLLOW_SHOOT_MAIN_RECORD)
                || (recordMode == RecordMode.FOLLOW_SHOOT_MAIN_RECORD && mode == RecordMode.DUET)
                || (recordMode == RecordMode.FOLLOW_SHOOT_MAIN_PLAY && mode == RecordMode.DUET)) {
            pendingReset = true;
            mainEnabled = true;
        }

        recordMode = mode;
        followShoot = mode.isFollowShoot();
        // The stage itself is replaced later, when drawToScreen calls ensureSource; the speed is
        // applied to the player again after the mode change.
        applyRenderers();
        player.setSpeed(speed);
    }

}
