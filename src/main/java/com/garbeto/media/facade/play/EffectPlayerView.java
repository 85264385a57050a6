/*
 * Hosts one rendering view (a SurfaceView when MediaUtil.isVerLessThan(18), a TextureView
 * otherwise) and plays a video through an EffectNormalPlayer drawing onto that view's Surface.
 * Settings such as volumes, music, filter list, graffiti, dub, crop and reverse are stored in
 * fields and also pushed to the player if one exists; preparePlayer applies the stored values to
 * whichever player it prepares. Surface callbacks record the Surface and sizes under the lock,
 * then post a PrepareTask to the handler, which prepares the player, seeks to any saved position
 * and notifies. When the surface goes away, release saves the position and stops the player.
 * playState decides whether start2 resumes at once or defers through autoStart.
 */
package com.garbeto.media.facade.play;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.effect.RepeatEffect;
import com.garbeto.media.facade.effect.SlowEffect;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.shortvideo.decoder.EffectNormalPlayer;
import com.garbeto.media.shortvideo.decoder.PlayerEvents;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EffectPlayerView extends LinearLayout  {

    /**
     * onVideoSizeChanged receives the rotation-corrected video size from setDataSource, or at
     * registration if a size is already known; onViewSizeChanged receives this layout's size on
     * every onLayout pass.
     */
    public interface SizeChangedListener {
        void onVideoSizeChanged(int width, int height);
        void onViewSizeChanged(int width, int height);
    }

    private static final String TAG_EFFECT = "DebugEffectEditor";

    /**
     * These listeners are wired by use, not by name: errorListener goes to setRenderListener,
     * preparedListener to setResetListener and is also called at the end of setDataSource,
     * completionListener is called from internalCompletionListener, startListener's onPrepare runs
     * after preparation, and infoListener goes to setFinishListener.
     */
    private PlayerEvents.OnErrorListener errorListener;
    private PlayerEvents.OnCompleteListener preparedListener;
    private PlayerEvents.OnStartListener completionListener;
    private PlayerEvents.OnPrepareListener startListener;
    private PlayerEvents.OnFinishListener infoListener;

    /**
     * 视频历程尺寸变化
     */
    private SizeChangedListener sizeListener;

    private Context context;
    private View view;
    private Surface surface;
    private EffectNormalPlayer player;

    private String dataSourcePath = null;
    /**
     * Swapped in setDataSource for 90 and 270 degree rotation, so they describe the picture as
     * shown, not as stored.
     */
    private int videoWidth, videoHeight;

    /**
     * Taken from the first surface size seen and only filled while still 0; the layout methods fit
     * or cover the video within these bounds.
     */
    private int maxWidth, maxHeight;
    /**
     * Size of the video view after layout, or the latest surface size; passed to player.setSize.
     */
    private int displayWidth, displayHeight;

    private long playPosition;
    private long duration;
    /**
     * 2 selects applyDefaultLayout; see setDisplayType.
     */
    private int displayType = 2;

    private String musicPath;
    private float musicVolume = 1.0f;
    private long musicStartTime;
    private long musicEndTime;

    private EffectConfig2 filterEffectList = new EffectConfig2();

    private EmptyMarker graffitiEffect;

    private RecordConfig dub;

    private boolean autoStart = false;
    private boolean reverse = false;

    private static final int STATE_IDLE = 1;
    private static final int STATE_PREPARE = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSE = 4;
    private static final int STATE_STOP = 5;
    private static final int STATE_FINISH = 6;
    private static final int STATE_COMPLETE = 7;

    /**
     * Applied to a player in preparePlayer only when cropEnabled is true.
     */
    private boolean cropEnabled;
    private int cropLeft;
    private int cropTop;
    private int cropWidth;
    private int cropHeight;
    /**
     * The PrepareTask posted to the handler and not yet finished; surface callbacks cancel it and
     * post a fresh one, and run() clears it at the end.
     */
    PrepareTask pendingTask;

    private boolean filterSet;
    private int rotation;
    /**
     * Filled by release from the player's position so the next PrepareTask can seek back there
     * after a new surface arrives.
     */
    private long savedPosition = 0;
    private boolean looping = false;
    private float volume = 1.0f;
    private FilterType filterType = FilterType.NONE;
    private int playState = STATE_IDLE;
    private long currentPosition = 0;
    /**
     * Compares with the current player so an event from a player that has already been replaced
     * does not change playState.
     */
    private PlayerEvents.OnPlayerChangeListener notifyListener = new PlayerEvents.OnPlayerChangeListener() {
        @Override
        public void onPlayerChange(PlayerEvents player) {
            if (player == EffectPlayerView.this.player) {
                Logger.d(TAG_EFFECT,"mOnNotifyViewListener() mState = STATE_FINISH ");
                playState = STATE_FINISH;
            }

        }
    };
    /**
     * Registered as the player's complete listener. With an outside completion listener it marks
     * STATE_COMPLETE, forwards and pauses background music; otherwise, when looping, it seeks to
     * 0, resumes and goes back to STATE_PLAYING. With neither, the state stays COMPLETE and
     * getCurrentPosition reports the full duration.
     */
    private PlayerEvents.OnStartListener internalCompletionListener = new PlayerEvents.OnStartListener() {
        @Override
        public void onStart() {
            playState = STATE_COMPLETE;
            if (completionListener != null) {
                completionListener.onStart();
                if (player != null) {
                    player.pauseBgMusic();
                }
            } else if (looping && player != null){
                // loop back to the start
                player.seekToAsync(0);
                player.resume();
                playState = STATE_PLAYING;
            }
        }
    };

    /**
     * Guards the surface and the prepare sequence between UI-side callbacks and the posted task;
     * being reentrant lets preparePlayer take it again while PrepareTask already holds it.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Created with no Looper argument, so tasks run on the looper of the thread that constructs
     * this view.
     */
    private Handler handler = new Handler();

    private class PrepareTask implements Runnable {
        @Override
        public void run() {
            lock.lock();
            try {
                // Without both a source and a surface the task does nothing; a later surface
                // callback or setDataSource has to prepare instead.
                if (dataSourcePath != null && surface != null) {
                    preparePlayer();

                    // continue from saved position if it exists
                    if (savedPosition > 0) {
                        // Resumes where release left off when the previous surface was destroyed.
                        seekTo(savedPosition);
                    }

                    if (startListener != null) {
                        startListener.onPrepare();
                    }
                }
            } finally {
                lock.unlock();
            }

            pendingTask = null;
        }
    }

    public EffectPlayerView(Context context) {
        this(context, null);
    }


    public EffectPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public EffectPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Creates and adds the rendering view before any surface callback can fire.
        initView();
    }

    public void setOnErrorListener(PlayerEvents.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOnPreparedListener (PlayerEvents.OnCompleteListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener (PlayerEvents.OnStartListener listener) {
        completionListener = listener;
    }


    public void setSizeChangedListener (SizeChangedListener listener) {
        sizeListener = listener;
        // A nonzero videoWidth means setDataSource has already read metadata, so the new listener
        // is told the size at once.
        if (sizeListener != null && videoWidth != 0) {
            sizeListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    private void initView() {

        // Below level 18 a SurfaceView is used, with setZOrderOnTop so it draws above the window;
        // otherwise a TextureView.
        if (MediaUtil.isVerLessThan(18)) {
            view = new SurfaceView(context);
            ((SurfaceView) view).setZOrderOnTop(true);

        } else {
            view = new TextureView(context);
        }

        // Starts at MATCH_PARENT; applyDisplayType later replaces width, height and margins.
        LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        // Registers the callback matching the view type, so the surface life cycle is what drives
        // player preparation.
        if (MediaUtil.isVerLessThan(18)) {
            ((SurfaceView) view).getHolder().addCallback(surfaceCallback);

        } else {
            ((TextureView) view).setSurfaceTextureListener(textureListener);
        }

        addView(view);

    }


    /**
     * Set the video data source
     *
     * @param dataSourcePath
     *            , the video path
     */
    public synchronized void setDataSource (String dataSourcePath) {
        // Stopping and waiting for release before clearing the field makes ensurePlayer build a
        // fresh player for the new path; nothing is torn down on the first call.
        if (this.dataSourcePath != null && player != null) {
            player.stop();
            player.waitForRelease();
            player = null;
        }

        this.dataSourcePath = dataSourcePath;

        VideoMetadata videoMetadata = new VideoMetadata(dataSourcePath, false);
        videoWidth = videoMetadata.getWidth();
        videoHeight = videoMetadata.getHeight();
        duration = videoMetadata.getDuration();
        rotation = videoMetadata.getRotation();
        // For example 1920x1080 stored with rotation 90 is reported as 1080x1920.
        if (rotation == 90 || rotation == 270) {
            videoWidth = videoMetadata.getHeight();
            videoHeight = videoMetadata.getWidth();
        }

        ensurePlayer();
        player.setDataSource(this.dataSourcePath);

        // With a surface already present the player is prepared now; otherwise the PrepareTask
        // posted by the next surface callback prepares it.
        if (surface != null) {
            preparePlayer();
            playState = STATE_PREPARE;
            if (startListener != null) {
                startListener.onPrepare();
            }
        }

        // Called whether or not the player could be prepared yet.
        if (preparedListener != null) {
            preparedListener.onComplete();
        }

        if (sizeListener != null) {
            sizeListener.onVideoSizeChanged(videoWidth, videoHeight);
        }

    }

    public int getVideoWidth() {
        return videoWidth;
    }


    public int getVideoHeight() {
        return videoHeight;
    }


    public void setLooping (boolean looping) {
        this.looping = looping;
    }

    public void setVolume (float volume) {
        this.volume = volume;
        // The value is kept in volume so preparePlayer applies it to later players too.
        if (player != null) {
            player.setTrackVolume(this.volume);
        }
    }
    /**
     * Background music from startTime to endTime (ms), kept so preparePlayer can apply it to each
     * new player.
     */
    public void setMusic(String musicPath, long startTime, long endTime) {
        this.musicPath = musicPath;
        this.musicStartTime = startTime;
        this.musicEndTime = endTime;
    }

    /**
     * Kept in musicVolume, which preparePlayer applies to each prepared player.
     */
    public void setMusicVolume (float volume) {
        this.musicVolume = volume;
        if (player != null) {
            player.setBgMusicVolume(this.musicVolume);
        }
    }

    /**
     * Only forwarded to an existing player; no field keeps it for a later one.
     */
    public void setEffectVolume (float volume) {
        if (player != null) {
            player.setEffectVolume(volume);
        }
    }

    public void setGraffiti (EmptyMarker graffitiEffect) {
        // Kept so preparePlayer can call applyEffectConfig with it on later players.
        this.graffitiEffect = graffitiEffect;
        if (player != null) {
            player.applyEffectConfig(this.graffitiEffect);
        }
    }

    public RepeatEffect getRepeatEffect() {
        return null;
    }

    public SlowEffect getSlowEffect() {
        return null;
    }

    public void setRepeatEffect(RepeatEffect repeatEffect) {
    }

    public void setSlowEffect(SlowEffect slowEffect) {
    }

    public void setDub(RecordConfig dub) {
        // Kept so preparePlayer can pass it to setRecordConfig on later players.
        this.dub = dub;
        if(player != null) {
            player.setRecordConfig(dub);
        }
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Set the video display type
     * <br/>0: scale the video to cover the view, the overflowing part is cut off
     * <br/>1: scale the video to fit inside the view, blank areas may remain
     * <br/>other: 0 for portrait videos, 1 otherwise
     *
     * @param displayType
     */
    public void setDisplayType(int displayType) {
        // Read only by applyDisplayType, so it takes effect at the next preparePlayer.
        this.displayType = displayType;
    }


    /**
     * stop and release the player
     */
    public synchronized void stop2() {
        // waitForRelease blocks until the player has shut down before the reference is dropped;
        // afterwards STATE_STOP makes start2 defer through autoStart.
        if (player != null) {
            player.stop();
            player.waitForRelease();
            player = null;
        }
        Logger.d(TAG_EFFECT,"stop() mState = STATE_STOP");
        playState = STATE_STOP;

        playPosition = 0;
    }

    /**
     * drop the surface, remember the position and stop
     */
    public synchronized void release() {
        // Clearing the surface under the lock means a PrepareTask running afterward finds no
        // surface and returns; the position is read before stop2 discards the player.
        lock.lock();
        surface = null;
        try {
            if (player != null) {
                player.clearSurface();
                savedPosition = player.getCurrentPosMs();

                stop2();
            }
        } finally {
            lock.unlock();
        }

    }

    public void setAutoStart (boolean autoStart) {
        this.autoStart = autoStart;

    }

    /**
     * start playing, or start automatically once the player is prepared
     */
    public void start2() {
        // Resumes only from PAUSE, PREPARE or FINISH with a player present; from IDLE, STOP,
        // COMPLETE or PLAYING it sets autoStart so the next preparePlayer starts playback.
        Logger.d(TAG_EFFECT, "start() state is " + playState);
        if (playState == STATE_PAUSE || playState == STATE_PREPARE || playState == STATE_FINISH) {
            if (player != null) {
                player.resume();
                Logger.d(TAG_EFFECT,"start() mState = STATE_PLAYING");
                playState = STATE_PLAYING;
            }
        } else {
            autoStart = true;
        }
    }


    /**
     *
     * @param msec of type long, unit of msec
     */
    public void seekTo (long msec) {
        // 如果没有资源，则只做标记，后续资源准备好后，自动seek。
        ensurePlayer();
        // ensurePlayer guarantees a player to hold the target; setSeekPending records it and
        // seekToAsync requests it.
        player.setSeekPending(msec);
        player.seekToAsync(msec);
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Without a player the last cached value is returned; the result is capped at duration and
     * forced to duration after completion.
     */
    public long getCurrentPosition() {
        if(player != null) {
            currentPosition = player.getCurrentPosMs();
        }
        if (currentPosition > duration) {
            currentPosition = duration;
        }

        if (playState == STATE_COMPLETE) {
            currentPosition = duration;
        }

        return currentPosition;
    }

    synchronized public void setFilterEffectList(EffectConfig2 filterEffectList) {
        this.filterEffectList = filterEffectList;
        // filterSet tells preparePlayer to apply this list to a new player.
        filterSet = true;
        if (player != null) {
            player.setEffect(filterEffectList);
        }

    }

    public void setFilterType(FilterType type) {

    }

    public void setReverse (boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Creates the player lazily; setDataSource, seekTo and handleSurfaceTexture all go through it.
     */
    private void ensurePlayer() {
        if (player == null) {
            player = new EffectNormalPlayer(getContext());
        }
    }

    /**
     * Returns quietly without a surface or a player. Layout runs first so displayWidth and
     * displayHeight are final before setSize; then every stored setting and listener is applied,
     * start() is called and the state becomes STATE_PREPARE.
     */
    synchronized private void preparePlayer() {
        if (surface == null) {
            return;
        }
        if (player == null) {
            return;
        }
        try {

            applyDisplayType();

            lock.lock();
            player.setDataSource(dataSourcePath);
            player.setSurface(surface);
            player.setSize(displayWidth, displayHeight);
            player.setTrackVolume(volume);
            player.setBgMusicVolume(musicVolume);
            // Music and filter settings outlive a source change or a lost surface.
            if (musicPath != null) {
                player.setBgMusic(musicPath, musicStartTime, musicEndTime);
            }
            // Without this flag the player keeps its own effect setup instead of the default empty
            // EffectConfig2.
            if (filterSet) {
                player.setEffect(filterEffectList);
            }
            player.setRenderListener(errorListener);
            player.setCompleteListener(internalCompletionListener);
            player.setResetListener(preparedListener);
            player.setFinishListener(infoListener);
            player.setPlayerChangeListener(notifyListener);
            player.applyEffectConfig(graffitiEffect);
            player.setRecordConfig(dub);
            if (cropEnabled) {
                player.setCrop(cropLeft, cropTop, cropWidth, cropHeight);
            }
            player.setUseCustomRenderer(reverse);
            Logger.d(TAG_EFFECT, "player setReverse:" + reverse);
            player.start();
            Logger.d(TAG_EFFECT, "player has prepared!");

            Logger.d(TAG_EFFECT, "initPlayer() mState = STATE_PREPARE");
            playState = STATE_PREPARE;
        } finally {
            lock.unlock();
        }



        // Runs after the lock is released; start2 sees STATE_PREPARE and resumes, and the flag is
        // consumed so it fires once.
        if (autoStart) {
            start2();
            autoStart = false;
        }
    }

    /**
     * Any value other than 0 or 1 behaves like 2.
     */
    private void applyDisplayType () {
        switch (displayType) {
            case 0:
                layoutFillWidth();
                break;
            case 1:
                layoutFitInside();
                break;
            case 2:
                applyDefaultLayout();
                break;
            default:
                applyDefaultLayout();
                break;
        }
    }

    /**
     * Covers the max area: scales by the larger of the two ratios and centres the overflow with a
     * negative margin. For max 1080x1920 and video 1920x1080, whRatio is 0.5625 and hhRatio about
     * 1.778, so width becomes 3413, height 1920 and leftMargin -(3413-1080)/2 = -1166.
     */
    private void layoutFillWidth() {
        LinearLayout.LayoutParams params = (LayoutParams) view
                .getLayoutParams();
        float whRatio = (float) maxWidth / videoWidth;
        float hhRatio = (float) maxHeight / videoHeight;

        if (whRatio == hhRatio) {
            params.width = maxWidth;
            params.height = maxHeight;
            params.leftMargin = 0;
            params.topMargin = 0;

        } else if (whRatio > hhRatio) {
            float ratio = whRatio;
            int height = (int) (videoHeight * ratio);
            params.width = maxWidth;
            params.height = height;
            params.leftMargin = 0;
            params.topMargin = -(height - maxHeight) / 2;
        } else {
            float ratio = hhRatio;
            int width = (int) (videoWidth * ratio);
            params.width = width;
            params.height = maxHeight;
            params.leftMargin = -(width - maxWidth) / 2;
            params.topMargin = 0;
        }

        displayWidth = params.width;
        displayHeight = params.height;

        view.setLayoutParams(params);

    }

    /**
     * Fits inside the max area: scales by the smaller ratio and centres the blank space with a
     * positive margin. For max 1080x1920 and video 1920x1080, whRatio 0.5625 is smaller, so height
     * becomes 607, width 1080 and topMargin (1920-607)/2 = 656.
     */
    private void layoutFitInside () {
        LinearLayout.LayoutParams params = (LayoutParams) view
                .getLayoutParams();
        float whRatio = (float) maxWidth / videoWidth;
        float hhRatio = (float) maxHeight / videoHeight;

        if (whRatio == hhRatio) {
            params.width = maxWidth;
            params.height = maxHeight;
            params.leftMargin = 0;
            params.topMargin = 0;

        } else if (whRatio > hhRatio) {
            float ratio = hhRatio;
            int width = (int) (videoWidth * ratio);
            params.width = width;
            params.height = maxHeight;
            params.leftMargin = (maxWidth - width) / 2;
            params.topMargin = 0;
        } else {
            float ratio = whRatio;
            int height = (int) (videoHeight * ratio);
            params.width = maxWidth;
            params.height = height;
            params.leftMargin = 0;
            params.topMargin = (maxHeight - height) / 2;
        }

        displayWidth = params.width;
        displayHeight = params.height;

        view.setLayoutParams(params);
    }

    /**
     * Portrait video covers the view; landscape or square video fits inside it.
     */
    private void applyDefaultLayout () {
       if(videoHeight > videoWidth) {
           layoutFillWidth();
       } else {
           layoutFitInside();
       }
    }

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG_EFFECT, "TextureView onSurfaceTextureSizeChanged surfaceTexture:" + surface +
                    ", width:" + width + ", height:" + height);
            handleSurfaceTexture(surface, width, height, false);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i(TAG_EFFECT, "TextureView onSurfaceTextureDestroyed surfaceTexture:" + surface);
            // The old Surface is kept because release() nulls the field; returning true lets the
            // TextureView free its SurfaceTexture.
            Surface oldSurface = EffectPlayerView.this.surface;
            EffectPlayerView.this.release();
            if (oldSurface != null) {
                oldSurface.release();
            }
            return true;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i(TAG_EFFECT, "TextureView onSurfaceTextureAvailable surfaceTexture:" + surface + ", width:" + width + ", height:" + height);
            handleSurfaceTexture(surface, width, height, true);
        }
    };

    /**
     * Shared by the TextureView's available and size-changed callbacks; first is true only for a
     * newly available texture.
     */
    private void handleSurfaceTexture(SurfaceTexture surface, int width, int height, boolean first) {
        // cancel pending preparePlayer() task
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }

        ensurePlayer();

        lock.lock();
        // A size change keeps the existing Surface; a new one is wrapped only for a new texture or
        // after release cleared it.
        if (first || this.surface == null) {
            this.surface = new Surface(surface);
        }
        if (maxWidth == 0) {
            maxWidth = width;
        }
        if (maxHeight == 0) {
            maxHeight = height;
        }
        lock.unlock();

        // call preparePlayer() when the surface has just become available, or to re-post a cancelled task
        if (first || pendingTask != null) {
            // invoke preparePlayer() on the handler
            pendingTask = new PrepareTask();
            handler.post(pendingTask);
        }

        // These values are overwritten again by applyDisplayType when the PrepareTask runs.
        displayWidth = width;
        displayHeight = height;
        if(player != null) {
            player.setSize(width, height);
        }
    }

    /**
     * surfaceCreated only records the Surface; surfaceChanged supplies sizes and always posts a
     * new PrepareTask, replacing any that is still pending.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i(TAG_EFFECT, "SurfaceView surfaceCreated holder:" + surfaceHolder);
            lock.lock();
            try {
                surface = surfaceHolder.getSurface();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.i(TAG_EFFECT, "SurfaceView surfaceChanged holder:" + surfaceHolder + ", width:" + width + ", height:" + height);

            // cancel pending preparePlayer() task
            if (pendingTask != null) {
                handler.removeCallbacks(pendingTask);
            }

            lock.lock();
            // Keeps a Surface recorded by surfaceCreated; it only fills the field if release
            // cleared it.
            if (surface == null) {
                surface = surfaceHolder.getSurface();
            }
            if (maxWidth == 0) {
                maxWidth = width;
            }
            if (maxHeight == 0) {
                maxHeight = height;
            }
            lock.unlock();

            displayWidth = width;
            displayHeight = height;
            Logger.d(TAG_EFFECT,"updateSurfaceTexture set mDisplayWidth :" + displayWidth + " mDisplayHeight: " + displayHeight);
            if (player != null) {
                player.setSize(width, height);
            }

            // invoke preparePlayer() on the handler
            pendingTask = new PrepareTask();
            handler.post(pendingTask);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.i(TAG_EFFECT, "SurfaceView surfaceDestroyed holder:" + surfaceHolder);
            // Same path as release(): saves the position and stops the player, leaving it to the
            // next surfaceChanged to prepare again.
            release();
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Logger.d(TAG_EFFECT, "onLayout " + l+ "," + t + "," + r + "," + b);
        // r-l and b-t are this layout's width and height, reported on every layout pass, changed
        // or not.
        if (sizeListener != null) {
            sizeListener.onViewSizeChanged(r-l, b-t);
        }
    }
}
