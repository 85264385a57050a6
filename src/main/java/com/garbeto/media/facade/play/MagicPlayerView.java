/*
 * Shows a video with a layout that crops or fits, and drives one playback Player at a time; below
 * API level 18 it uses a SurfaceView, otherwise a TextureView. Each setter stores its value in a
 * field and, if a player exists, passes it on at once. initPlayer builds a new NormalPlayer or
 * MagicReversePlayer, lays out the view, gives the player every stored setting and starts it.
 * Surface callbacks record the surface and the maximum size, then post a RestartTask to the main
 * handler, so a player is built only once both a surface and a data source exist. When the surface
 * is destroyed, the player is released. surfaceLock keeps surface changes and rebuilds from
 * running at the same time, and playState follows the player's life from built to stopped.
 */
package com.garbeto.media.facade.play;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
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
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.shortvideo.decoder.FrameFilter;
import com.garbeto.media.shortvideo.decoder.MagicReversePlayer;
import com.garbeto.media.shortvideo.decoder.NormalPlayer;
import com.garbeto.media.shortvideo.decoder.Player;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 播放器，用法跟MediaPlayer相近。
 * <h1>播放器功能：</h1>
 * <ol>
 *     <li>设置视频源</li>
 *     <li>播放时支持动态替换滤镜</li>
 *     <li>设置是否循环播放</li>
 *     <li>支持音量控制</li>
 *     <li>支持显示涂鸦等水印</li>
 *     <li>支持倍速、慢动作、重复等特效</li>
 * </ol>
 * <h1>用法说明：</h1>
 * <h4>1.布局文件中配置视频预览窗口，注意宽、高为预览 窗口的最大宽、高</h4>
 *      <pre>
 *          <com.garbeto.media.facade.play.MagicPlayerView
 *              android:id="@+id/player_video"
 *              android:layout_width="wrap_content"
 *              android:layout_height="wrap_content" />
 *      </pre>
 * <h4>2.在代码中设置视频源，开始播放</h4>
 *      <pre>
 *          magicPlayerView.setDataSource(videoPath);
 *     </pre>
 * <br>
 * <h4>3.若需要倍速，则只需</h4>
 *     <pre>
 *          mp.setSpeed(2.0f);
 *     </pre>
 * <br>
 */

public class MagicPlayerView extends LinearLayout {
    private Context context;


    //实现对布局不确定性处理的监听
    public interface SizeChangedListener {
        /**
         * Called from setDataSource, and at once from setSizeChangedListener if the video size is
         * already known; the size is already swapped for rotation.
         */
        void onVideoSizeChanged(int videoWidth, int videoHeight);

        /**
         * Called on every layout pass of this view with its own width and height, whether or not
         * the size changed.
         */
        void onLayoutSizeChanged(int width, int height);
    }

    /**
     * The size of the first surface callback, kept afterwards; layoutCrop and layoutFit scale the
     * video into this box.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Video size as displayed: setDataSource swaps the metadata width and height when rotation is
     * 90 or 270.
     */
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    // 0: 裁剪铺满, 1: 等比适应, 2: 按视频方向自动选择
    private int displayType = 2;
    /**
     * The current player, replaced on each initPlayer call and set to null by releasePlayer.
     */
    private Player player;
    private SizeChangedListener sizeChangedListener;
    // 1: 初始, 2: 已准备, 3: 播放中, 4: 暂停, 5: 停止
    private int playState = 1;
    private long duration;
    private boolean reverse = false;
    private boolean looping = true;
    private FilterType filterType = FilterType.NONE;
    private FrameFilter errorListener;
    private long seekPosition = -100L;
    private String dataSource;
    private float volume = 1;
    private float musicVolume = 1;
    /**
     * The size the last layout pass gave the video view, passed to the player as its surface size.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Applied to a new player only after setFilterEffectList has set filterEffectListSet, so this
     * default object never reaches a player.
     */
    private EffectConfig2 filterEffectList = new EffectConfig2();
    private boolean filterEffectListSet;
    /**
     * The repeat and slow effects are kept one at a time: each setter sets its own field and
     * clears the other.
     */
    private SpeedSegment repeatEffect;
    private TimeRemapper slowEffect;
    private EmptyMarker graffiti;
    private RecordConfig dub;
    /**
     * The rebuild posted to mainHandler and not yet run; it is null again once it runs, so a
     * non-null value means a rebuild is pending.
     */
    RestartTask restartTask;
    private PlayListener playListener;
    private String musicPath;
    private float speed = 1;
    /**
     * Written by the surface callbacks and read by RestartTask and initPlayer, all under
     * surfaceLock.
     */
    private Surface surface;
    //解决surface多线程处理问题
    private Lock surfaceLock = new ReentrantLock();
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the view, which is
     * where RestartTask and the stop after a reverse completion run.
     */
    private Handler mainHandler = new Handler();

    private View videoView;

    /**
     * Started in initView and started again in onAttachedToWindow after onDetachedFromWindow has
     * quit it.
     */
    private HandlerThread seekThread;
    private Handler seekHandler;
    /**
     * Passed to setBgMusic together with musicPath each time initPlayer builds a player.
     */
    private long musicStartTime;
    private long musicEndTime;
    // 在seek线程中暂停播放并跳转到消息中的位置
    private Handler.Callback seekCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // msg.obj must be a boxed Long; the value is multiplied by 1000 before it goes to
                // seekTo, so 1500 becomes 1500000.
                long seekPosition = (long) msg.obj;
                if (player != null) {
                    player.pause();
                    player.seekTo(seekPosition * 1000L);
                    // The player stays paused at the new position, so the state is 4 (paused) and
                    // not 3.
                    playState = 4;
                }
            } catch (IllegalStateException ignore) {

            }
            // Returning false lets the Handler's own handleMessage run as well; that method does
            // nothing here.
            return false;
        }
    };

    /**
     * Chooses what happens at the end of the media from the reverse and looping fields as they
     * stand when playback ends.
     */
    private MagicReversePlayer.CompletionListener playerListener = new MagicReversePlayer.CompletionListener() {

        private void onReverseCompletion() {
            if (looping) {
                // Looping a reverse player means building a new one from the start; View.post runs
                // this on the UI thread, and it is skipped if the surface is gone by then.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(surface != null) {
                            initPlayer(reverse);
                        }
                    }
                });
            } else {
                // Without looping, a finished reverse player is stopped (state 5) on the main
                // thread: the callback runs on the audio decode thread, which stopping joins. The
                // stop is skipped if the player is released by then.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null) {
                            player.stop();
                            playState = 5;
                            if (playListener != null) {
                                playListener.onStateChanged();
                            }
                        }
                    }
                });
            }
        }

        // Without looping, playback is paused (state 4) instead of stopped, so the player can
        // still be used; with looping nothing is done here.
        private void onNormalCompletion() {
            if (!looping) {
                player.pause();
                playState = 4;
                if(playListener != null) {
                    playListener.onStateChanged();
                }
            }
        }

        @Override
        public void onCompletion() {
            if (reverse) {
                onReverseCompletion();
            } else {
                onNormalCompletion();
            }
        }
    };

    /**
     * Passes player progress straight to the PlayListener, if one is set.
     */
    private Player.ProgressListener progressListener = new Player.ProgressListener() {

        @Override
        public void onProgress(double progress) {
            if (playListener != null) {
                playListener.onProgress(progress);
            }
        }
    };


    /**
     * The two shorter constructors pass through here, so each path runs initView, which builds the
     * video view and starts the seek thread.
     */
    public MagicPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public MagicPlayerView(Context context) {
        this(context, null);
    }

    public MagicPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The video view fills this layout until the first layout pass sets its size and margins.
     */
    private void initView() {
        if (MediaUtil.isVerLessThan(18)) {
            videoView = new SurfaceView(context);
        } else {
            videoView = new TextureView(context);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(params);
        // Exactly one listener is added, matching the view type chosen above; both lead to
        // RestartTask and initPlayer.
        if (MediaUtil.isVerLessThan(18)) {
            ((SurfaceView) videoView).getHolder().addCallback(surfaceCallback);
        } else {
            ((TextureView) videoView).setSurfaceTextureListener(textureListener);
        }
        addView(videoView);
        // The seek thread is created here as well as in onAttachedToWindow, so a seek handler
        // exists as soon as the view is built.
        seekThread = new HandlerThread("MagicSeekThread");
        seekThread.start();
        seekHandler = new Handler(seekThread.getLooper(), seekCallback);
    }

    /**
     * Reads size, duration and rotation from the file before any player exists, so size queries
     * work right after this call.
     */
    public void setDataSource(String videoPath) {
        this.dataSource = videoPath;
        VideoMetadata metadata = new VideoMetadata(dataSource, false);
        videoWidth = metadata.getWidth();
        videoHeight = metadata.getHeight();
        duration = metadata.getDuration();
        rotation = metadata.getRotation();
        // Example: a 1920x1080 stream with rotation 90 is stored as 1080x1920, so layoutAuto
        // treats it as portrait and crops it.
        if (rotation == 90 || rotation == 270) {
            videoWidth = metadata.getHeight();
            videoHeight = metadata.getWidth();
        }
        // If no surface exists yet, the RestartTask posted by the first surface callback starts
        // playback later.
        if (surface != null) {
            initPlayer(reverse);
        }
        if (sizeChangedListener != null) {
            sizeChangedListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
        // A videoWidth of 0 means no data source has been read yet, so there is no size to report.
        if(sizeChangedListener != null && videoWidth != 0) {
            sizeChangedListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Posted by the surface callbacks, so rebuilds run on the main thread; a newer surface change
     * cancels a pending task, so several quick changes lead to one rebuild.
     */
    private class RestartTask implements Runnable {

        @Override
        public void run() {
            // initPlayer takes the same lock again; ReentrantLock allows this, so both the checks
            // and the rebuild happen inside one locked span.
            surfaceLock.lock();
            try {
                if (dataSource != null && surface != null) {
                    initPlayer(reverse);
                }
            } finally {
                surfaceLock.unlock();
            }
            restartTask = null;
        }
    }

    public void setOnPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * The value is kept so that each later player built by initPlayer gets the same volume.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * Background music from startTime to endTime (ms), given to each player initPlayer builds.
     */
    public void setMusic(String musicPath, long startTime, long endTime) {
        this.musicPath = musicPath;
        this.musicStartTime = startTime;
        this.musicEndTime = endTime;
    }

    public void setMusicVolume(float musicVolume) {
        this.musicVolume = musicVolume;
        if (player != null) {
            player.setBgMusicVolume(musicVolume);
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
     * Takes effect only at the next initPlayer call, because the layout is worked out there.
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns 0 when no player exists, so it cannot be told apart from the start of the video.
     */
    public long getCurrentPosition() {
        if (player == null) {
            return 0;
        }
        return player.getPosition();
    }

    /**
     * Setting the type it already has does nothing, so the filter is not built again.
     */
    public void setFilterType(FilterType type) {
        if (filterType != type) {
            filterType = type;
            if (player != null)
                player.setFilter(context, filterType);
        }
    }

    public synchronized void setFilterEffectList(EffectConfig2 filterEffectList) {
        this.filterEffectList = filterEffectList;
        // From here on every new player gets this list after prepare, even if the list is null.
        this.filterEffectListSet = true;
        if(player != null) {
            player.setEffectConfig(filterEffectList);
        }
    }

    /**
     * Reads the player's own chain, not the stored field, and returns null when no player exists.
     */
    public EffectConfig2 getFilterEffectList() {
        if(player != null) {
            return player.getFilterChain();
        }
        return null;
    }

    public void setOnErrorListener(FrameFilter listener) {
        this.errorListener = listener;
        if (player != null)
            player.setCallback(errorListener);
    }

    /**
     * Sets state 5 even when there is no player, and the view keeps all its settings, so the next
     * rebuild uses them again.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playState = 5;
    }

    /**
     * A reverse player is swapped for a normal one before the effect is stored, so the slow effect
     * is never given to a reverse player.
     */
    public void setSlowEffect(TimeRemapper slowEffect) {
        if (reverse) {
            if(surface != null && dataSource != null) {
                initPlayer(false);
            }
            reverse = false;
        }
        // Clearing the repeat effect here keeps it from being applied again at the next rebuild.
        this.repeatEffect = null;
        this.slowEffect = slowEffect;
        if (player != null) {
            player.setTrimRange(this.slowEffect);
        }
    }
    public TimeRemapper getSlowEffect() {
        if(player != null) {
            return player.getTrimRange();
        }
        return null;
    }

    /**
     * Works like setSlowEffect with the roles swapped: reverse play ends first, then the slow
     * effect is cleared.
     */
    public void setRepeatEffect(SpeedSegment repeatEffect) {
        if (reverse) {
            if(surface != null && dataSource != null) {
                initPlayer(false);
            }
            reverse = false;
        }
        this.repeatEffect = repeatEffect;
        this.slowEffect = null;
        if (player != null) {
            player.setClipRange(repeatEffect);
        }
    }
    public SpeedSegment getRepeatEffect(){
        if(player != null) {
            return player.getClipRange();
        }
        return null;
    }

    /**
     * Switches between the normal and the reverse player, rebuilding the player when one can be
     * built; slow and repeat effects switch back to normal playback.
     */
    public void setReverse(boolean reverse) {
        // The player is rebuilt even when the value has not changed, so calling this restarts
        // playback from the beginning.
        this.reverse = reverse;
        if (surface != null && dataSource != null) {
            initPlayer(reverse);
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    public void setGraffiti(EmptyMarker emptyMarker) {
        graffiti = emptyMarker;
        if (player != null) {
            player.setTransition(emptyMarker);
        }
    }

    public void setDub(RecordConfig dub) {
        this.dub = dub;
        if (player != null) {
            player.setRecordConfig(dub);
        }
    }

    /**
     * 初始化播放器
     */
    private void initPlayer(boolean reverse) {
        // Runs on the caller's thread: the main thread when called from RestartTask, otherwise the
        // thread that called a setter.
        surfaceLock.lock();
        try {
            Log.i("MagicPlayerView", "initPlayer with reverse:" + reverse);
            // Must come before setSurfaceSize below, because it computes displayWidth and
            // displayHeight.
            layoutByDisplayType();
            // Only one player holds the surface at a time: the old one is released before the new
            // one is made.
            if (player != null) {
                player.release();
            }
            if (!reverse)
                player = new NormalPlayer(getContext());
            else
                player = new MagicReversePlayer(getContext());

            // These settings are given before prepare; the trim, clip and effect settings below
            // are given after prepare has returned.
            player.setSourcePath(dataSource);
            player.setSurface(surface);
            player.setSurfaceSize(displayWidth, displayHeight);
            player.setFilter(context, filterType);
            player.setVolume(volume);
            player.setBgMusicVolume(musicVolume);
            player.setCallback(errorListener);
            player.setCompletionListener(playerListener);
            player.setProgressListener(progressListener);
            player.setTransition(graffiti);
            player.setRecordConfig(dub);
            player.setSpeed(speed);
            if (musicPath != null) {
                player.setBgMusic(musicPath, musicStartTime, musicEndTime);
            }

            player.prepare();
            Log.i("MagicPlayerView", "player has prepared!");
            if (slowEffect != null) {
                player.setTrimRange(slowEffect);
            }
            if (repeatEffect != null) {
                player.setClipRange(repeatEffect);
            }
            if (filterEffectListSet) {
                player.setEffectConfig(filterEffectList);
            }
            // State 2 (prepared) lasts only until start returns; callers that read it afterwards
            // see state 3.
            playState = 2;
            player.start();
            Log.i("MagicPlayerView", "player is playing!");
            playState = 3;
            // onStart is called on each rebuild, including the restarts caused by looping a
            // reverse player, reversing, changing effects and changing surfaces.
            if (playListener != null) {
                playListener.onStart();
            }
        } finally {
            surfaceLock.unlock();
        }

    }

    /**
     * Sets the video view's size and margins inside the maximum box; the result is kept in
     * displayWidth and displayHeight.
     */
    private void layoutByDisplayType() {
        switch (displayType) {
            case 0:
                layoutCrop();
                break;
            case 1:
                layoutFit();
                break;
            case 2:
                layoutAuto();
                break;
            // An unknown displayType gets the same layout as type 2.
            default:
                layoutAuto();
                break;
        }
    }

    private void layoutCrop() {
        LayoutParams layoutParams = (LayoutParams) videoView.getLayoutParams();
        // Both scale factors need nonzero video and max sizes, so setDataSource and the first
        // surface callback must come first. Example: max 1080x1920, video 1920x1080 gives scaleX=0.5625
        // and scaleY≈1.778. The view becomes 3413x1920 with leftMargin -1166, so the overflow is
        // cropped evenly on both sides.
        float scaleX = ((float) maxWidth) / videoWidth;
        float scaleY = ((float) maxHeight) / videoHeight;
        int leftMargin = 0;
        int topMargin = 0;
        // The exact float comparison holds only when the aspect ratios match exactly; then the
        // view fills the box with no margins.
        if (scaleX == scaleY) {
            layoutParams.width = maxWidth;
            layoutParams.height = maxHeight;
        } else if (scaleX > scaleY) {
            int newHeight = (int) (videoHeight * scaleX);
            layoutParams.width = maxWidth;
            layoutParams.height = newHeight;
            int offsetYNew = newHeight - maxHeight;
            topMargin = -(offsetYNew / 2);
        } else {
            int newWidth = (int) (videoWidth * scaleY);
            layoutParams.width = newWidth;
            layoutParams.height = maxHeight;
            int offsetXNew = newWidth - maxWidth;
            leftMargin = -(offsetXNew / 2);
        }
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        displayWidth = layoutParams.width;
        displayHeight = layoutParams.height;
        videoView.setLayoutParams(layoutParams);
    }

    /**
     * Letterboxes the video: the smaller scale factor is used, and positive margins centre the
     * view inside the maximum box.
     */
    private void layoutFit() {
        LayoutParams layoutParams = (LayoutParams) videoView.getLayoutParams();
        float scaleX = ((float) maxWidth) / videoWidth;
        float scaleY = ((float) maxHeight) / videoHeight;
        int leftMargin = 0;
        int topMargin = 0;
        if (scaleX == scaleY) {
            layoutParams.width = maxWidth;
            layoutParams.height = maxHeight;
        } else if (scaleX > scaleY) {
            int newWidth = (int) (videoWidth * scaleY);
            layoutParams.width = newWidth;
            layoutParams.height = maxHeight;
            leftMargin = (maxWidth - newWidth) / 2;
        } else {
            int newHeight = (int) (videoHeight * scaleX);
            layoutParams.width = maxWidth;
            layoutParams.height = newHeight;
            topMargin = (maxHeight - newHeight) / 2;
        }
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        displayWidth = layoutParams.width;
        displayHeight = layoutParams.height;
        videoView.setLayoutParams(layoutParams);
    }

    /**
     * Portrait video (taller than wide) is cropped to fill the box; landscape and square video are
     * fitted inside it.
     */
    private void layoutAuto() {
        if (videoHeight > videoWidth) {
            layoutCrop();
        } else {
            layoutFit();
        }
    }

    /**
     * Used only below API level 18; the player is started from surfaceChanged, not surfaceCreated.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i("MagicPlayerView", "surfaceCreated holder:" + surfaceHolder);
            surfaceLock.lock();
            try {
                surface = surfaceHolder.getSurface();
            } finally {
                surfaceLock.unlock();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.i("MagicPlayerView", "surfaceChanged holder:" + surfaceHolder + ", width:" + width + ", height:" + height);
            // Cancels a pending rebuild, so only the task posted at the end of this call runs.
            if (restartTask != null) {
                mainHandler.removeCallbacks(restartTask);
            }
            surfaceLock.lock();
            if (surface == null) {
                surface = surfaceHolder.getSurface();
            }
            // Only the first size is recorded, so later surface resizes, such as those caused by
            // this view's own layout changes, do not shrink the maximum box.
            if (maxWidth == 0) {
                maxWidth = width;
            }
            if (maxHeight == 0) {
                maxHeight = height;
            }
            surfaceLock.unlock();
            restartTask = new RestartTask();
            mainHandler.post(restartTask);
        }

        // Under the lock, so a RestartTask cannot start building on this surface while it goes
        // away; afterwards its null check stops it.
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.i("MagicPlayerView", "surfaceDestroyed holder:" + surfaceHolder);
            surfaceLock.lock();
            try {
                releasePlayer();
                surface = null;
            } finally {
                surfaceLock.unlock();
            }
        }
    };

    /**
     * Used from API level 18 on; creating and resizing both go through updateSurface.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("MagicPlayerView", "onSurfaceTextureAvailable surfaceTexture:" + surfaceTexture + ", width:" + width + ", height:" + height);
            updateSurface(surfaceTexture, width, height, true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("MagicPlayerView", "onSurfaceTextureSizeChanged surfaceTexture:" + surfaceTexture + ", width:" + width + ", height:" + height);
            updateSurface(surfaceTexture, width, height, false);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.i("MagicPlayerView", "onSurfaceTextureDestroyed surfaceTexture:" + surfaceTexture);
            // This Surface wrapper was made by updateSurface, so it is released here, together
            // with the player that drew on it.
            surfaceLock.lock();
            try {
                releasePlayer();
                if (surface != null) {
                    surface.release();
                }
                surface = null;
            } finally {
                surfaceLock.unlock();
            }
            // Returning true tells the TextureView it may release the SurfaceTexture itself.
            return true;
        }

        // Called on each new frame; nothing needs to be done here.
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * create is true for a new texture, and false for a size change.
     */
    private void updateSurface(SurfaceTexture surfaceTexture, int width, int height, boolean create) {
        if (restartTask != null) {
            mainHandler.removeCallbacks(restartTask);
        }
        surfaceLock.lock();
        // A size change keeps the existing Surface; a new Surface is made only for a new texture
        // or if none exists.
        if (create || surface == null) {
            surface = new Surface(surfaceTexture);
        }
        // As in surfaceChanged, only the first size becomes the maximum box.
        if (maxWidth == 0) {
            maxWidth = width;
        }
        if (maxHeight == 0) {
            maxHeight = height;
        }
        surfaceLock.unlock();
        // A restart cancelled above by a size change is posted again.
        if (create || restartTask != null) {
            restartTask = new RestartTask();
            mainHandler.post(restartTask);
        }
    }


    /**
     * onStart comes from initPlayer after start, onProgress from the player's progress callback,
     * and onStateChanged from pausing or stopping at completion.
     */
    public interface PlayListener {
        void onStart();

        void onProgress(double currentTime);

        void onStateChanged();
    }

    /**
     * Reports the layout size on every pass, so a listener can work with the real size of this
     * view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.debug("MagicPlayerView", "onLayout "+left+","+top+","+right+","+bottom);
        if(sizeChangedListener != null) {
            sizeChangedListener.onLayoutSizeChanged(right - left,bottom - top);
        }
    }

    /**
     * Brings back the seek thread that onDetachedFromWindow quit; on the first attach the thread
     * made in initView is already running.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (seekThread == null) {
            seekThread = new HandlerThread("MagicSeekThread");
            seekThread.start();
            seekHandler = new Handler(seekThread.getLooper(), seekCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Quitting drops any seek messages still waiting; the player itself is not released here,
        // only when the surface is destroyed.
        if (seekThread != null) {
            seekThread.quit();
            seekThread = null;
            seekHandler = null;
        }
    }
}
