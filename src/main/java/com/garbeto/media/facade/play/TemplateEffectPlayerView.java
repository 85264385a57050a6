/*
 * Shows an EffectPlayer's output inside a LinearLayout by rendering to a SurfaceView or
 * TextureView child and sizing that child to the video with one of three scale modes.
 * setDataSource2 builds the player. For a template directory it reads config.json, and for a plain
 * video file it reads the size and rotation from the file. The player is prepared only once both
 * it and a surface exist, either inside setDataSource2 or in a SurfaceUpdateTask that the surface
 * callbacks post on the handler. surface and the max bounds are shared between those callbacks and
 * the setup under a reentrant lock. Losing the surface rebuilds the player and keeps its position
 * for when a surface returns.
 */
package com.garbeto.media.facade.play;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.shortvideo.effect.EffectConfig;
import com.garbeto.media.shortvideo.effect.EffectType;
import com.garbeto.media.shortvideo.decoder.EffectPlayer;
import com.garbeto.media.shortvideo.decoder.PlayerEvents;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateEffectPlayerView extends LinearLayout {
    private static final String TAG = "TemplateEffectView";
    private static final int SCALE_TYPE_FULL = 0; //全屏裁剪，保持视频原始比例
    private static final int SCALE_TYPE_WRAP = 1; //按比例适配屏幕
    private static final int SCALE_TYPE_AUTO = 2; //竖向视频全屏裁剪，否则按宽度缩放填满


    /**
     * Template directory prefix or video file path. config.json and falcon.json are appended to it
     * directly, with no separator added in between.
     */
    private String dataSourcePath;
    /**
     * Selects the template branch of setDataSource2, and is kept so that onSurfaceLost rebuilds
     * the player the same way.
     */
    private boolean fromAlbum;

    private Context context;
    private View displayView;
    private EffectPlayer player;
    private long duration;

    /**
     * Position read from the player when its surface is lost. SurfaceUpdateTask seeks back to it
     * when it is greater than zero.
     */
    private long pendingPosition = 0;
    /**
     * When true, the next prepare in applyPlayerSettings starts playback. start3 sets it when it
     * is called before the player can start.
     */
    private boolean autoStart;

    private boolean looping = false;

    private int displayType;

    /**
     * Zero means unset. The scale modes fit the video into these bounds, and the first surface
     * size fills in whichever one is still zero.
     */
    private int maxWidth = 0;
    private int maxHeight = 0;
    /**
     * Video size in display orientation, used by the scale modes and passed to the player.
     * setDataSource2 starts it at 540x960 and then overrides it from the config or the file
     * metadata.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * The volume levels are kept here so that a newly built player gets the same levels in
     * applyPlayerSettings.
     */
    private float volume;
    private float musicVolume = 1.f;

    /**
     * Current output surface, or null while none exists. SurfaceUpdateTask reads it under lock,
     * and onSurfaceLost clears it before anything else.
     */
    private Surface surface;

    /**
     * Reentrant because onSurfaceLost and SurfaceUpdateTask hold it while calling
     * applyPlayerSettings, which takes it again on the same thread.
     */
    private Lock lock;

    private Handler handler;
    /**
     * Render size given to the player. The surface callbacks set it from the surface size, and
     * applyScaleType later replaces it with the scaled layout size.
     */
    private int displayWidth;
    private int displayHeight;
    private String watermarkText;

    private boolean cropEnabled;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private int rotation;

    private long audioStart;
    private long audioEnd;
    private boolean reverse;

    private static final int STATE_IDLE = 1;
    private static final int STATE_PREPARE = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSE = 4;
    private static final int STATE_STOP = 5;
    private static final int STATE_FINISH = 6;
    private static final int STATE_PLAY_COMPLETE = 7;

    /**
     * Tracked here rather than queried from the player. Prepare sets PREPARE, start3 and resume
     * set PLAYING, pause2 sets PAUSE and stop3 sets STOP. The finish callback sets PLAY_COMPLETE,
     * and a change event from the current player sets FINISH.
     */
    private int playState = STATE_IDLE;

    public void setOnErrorListener(PlayerEvents.OnErrorListener mErrorListener) {
        this.errorListener = mErrorListener;
    }

    private PlayerEvents.OnErrorListener errorListener;

    public void setOnPreparedListener(PlayerEvents.OnCompleteListener mPreparedListener) {
        this.preparedListener = mPreparedListener;
    }

    private PlayerEvents.OnCompleteListener preparedListener;

    public void setOnCompletionListener(PlayerEvents.OnStartListener mCompletionListener) {
        this.completionListener = mCompletionListener;
    }

    private PlayerEvents.OnStartListener completionListener;

    public interface SizeChangedListener {
        void onVideoSizeChanged(int videoWidth, int videoHeight);

        void onLayoutSizeChanged(int width, int height);
    }

    private SizeChangedListener sizeChangedListener;

    /**
     * If a width is already known, the video size is replayed at once, so a listener attached
     * after setDataSource2 still receives it.
     */
    public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
        if (this.sizeChangedListener != null && videoWidth != 0) {
            sizeChangedListener.onVideoSizeChanged(videoWidth, videoHeight);
        }
    }

    private String backgroundAudioPath;

    private String configPath;


    private PlayerEvents.OnPlayerChangeListener playerNotifyListener = new PlayerEvents.OnPlayerChangeListener() {
        @Override
        public void onPlayerChange(PlayerEvents mRealPlayer) {
            // The check against the current player means an event from a player that has already
            // been replaced leaves playState alone.
            if (mRealPlayer == player) {
                Logger.log(TAG, "mOnNotifyViewListener() mState = STATE_FINISH ");
                playState = STATE_FINISH;
            }
        }
    };

    private PlayerEvents.OnFinishListener stateListener;
    /**
     * Installed as the player's finish listener. Looping only takes effect when no completion
     * listener is set. With one set, that listener is told and background music is paused, leaving
     * the state at PLAY_COMPLETE so that start3 rewinds to 0.
     */
    private PlayerEvents.OnStartListener internalCompletionListener = new PlayerEvents.OnStartListener() {
        @Override
        public void onStart() {
            playState = STATE_PLAY_COMPLETE; // 播放完成状态设置

            if (completionListener != null) {
                completionListener.onStart();
                if (player != null){
                    player.pauseBgMusic();
                }
            } else if (looping) {
                if (player != null) {
                    player.seekTo(0);
                    player.startPlayback();
                    playState = STATE_PLAYING;
                }
            }
        }
    };

    SurfaceUpdateTask pendingUpdateTask;
    /**
     * Last value returned by getCurrentPosition, reused while no player exists.
     */
    private long cachedPosition = 0;

    public TemplateEffectPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.maxWidth = 0;
        this.maxHeight = 0;
        this.displayType = SCALE_TYPE_AUTO;
        this.reverse = false;
        this.autoStart = true;
        this.volume = 1.f;
        this.dataSourcePath = null;

        this.lock = new ReentrantLock();
        // Bound to the looper of the constructing thread. Surface updates are posted to it.
        this.handler = new Handler();
        this.context = context;
        initView();
    }

    public TemplateEffectPlayerView(Context context) {
        this(context, null);
    }

    public TemplateEffectPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Uses a SurfaceView placed on top in Z order where MediaUtil.isVerLessThan(JELLY_BEAN_MR2)
     * holds, and a TextureView otherwise. It then attaches the matching callback, so surface
     * events reach either onSurfaceReady or the holder callback.
     */
    private void initView() {
        if (MediaUtil.isVerLessThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            displayView = new SurfaceView(context);
            ((SurfaceView)displayView).setZOrderOnTop(true);
        } else {
            displayView = new TextureView(context);
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        displayView.setLayoutParams(layoutParams);
        if (MediaUtil.isVerLessThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            ((SurfaceView)displayView).getHolder().addCallback(surfaceHolderCallback);
        } else {
            ((TextureView)displayView).setSurfaceTextureListener(surfaceTextureListener);
        }
        addView(displayView);
        Logger.log("DebugEffectEditor", "initView finish ");
    }


    /**
     * Reads the whole file and appends a newline after every line, so a file without a final
     * newline gains one. On a read error it logs and returns whatever was read before the failure.
     */
    private String readTextFile(String fileName) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fileName));
            String temp = null;
            while((temp = br.readLine()) != null){
                sb.append(temp + "\n");
            }
            br.close();
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            FileUtil.closeQuietly(br);
        }
        return sb.toString();
    }



    /**
     * Writes the text, replacing any existing content, and returns false on an IO error. The
     * writer is closed again quietly in finally whatever happened.
     */
    private boolean writeTextFile(String text, File file) {
        boolean success = true;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(text);
            bw.flush();
            bw.close();
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            success = false;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            success = false;
        } finally {
            FileUtil.closeQuietly(bw);
        }
        return success;
    }

    /**
     * Copies falcon.json under path to falcon_new.json, renaming picture references on the way.
     * For each entry in config's picture array that has a replacename, every quoted occurrence of
     * name becomes the quoted replacename. For example, name a.png with replacename b.jpg turns
     * "a.png" into "b.jpg". If config cannot be parsed, the text is written out unchanged.
     */
    private void rewriteFalconJson(String config, String path) {
        String fileName = path+"falcon.json";
        String json = readTextFile(fileName);

        try {
            JSONObject configJson = new JSONObject(config);
            JSONArray pictureNode = configJson.getJSONArray("picture");
            if (pictureNode == null) return;

            String name;
            String replaceName;
            for (int i=0; i<pictureNode.length(); i++) {
                JSONObject pObject = pictureNode.getJSONObject(i);
                name = pObject.getString("name");
                try {
                    replaceName = pObject.getString("replacename");
                } catch (JSONException e) {
                    replaceName = null;
                }
                if (null != replaceName) {
                    // replace treats name and replaceName as plain text.
                    json = json.replace("\""+name+"\"", "\""+replaceName+"\"");
                }
            }

        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        fileName = path+"falcon_new.json";

        File newFile = new File(fileName);
        writeTextFile(json, newFile);
    }

    /**
     * Releases any current player, then loads settings from config.json under path: duration,
     * background audio relative to path, and size. A size value that is missing or not positive
     * keeps the 540x960 default. The template branch plays the directory with a template effect
     * queued, while the file branch takes size, duration and rotation from the video itself. In
     * both branches the player is prepared here only if a surface already exists; otherwise the
     * next SurfaceUpdateTask prepares it.
     */
    public synchronized void setDataSource2(final String path, boolean fromAlbum) {
        Logger.log("DebugEffectEditor", "setDataSource " + path);

        dataSourcePath = path;
        this.fromAlbum = fromAlbum;

        if (dataSourcePath != null && player != null) {
            Log.i("DebugEffectEditor", "initPlayer mMagicPlayer != null stop this first :" + player);
            player.stopPlayback();
            player.releasePlayer();
            player = null;
        }

        videoWidth = 540;
        videoHeight = 960;

        configPath = dataSourcePath + "config.json";
        String config = readTextFile(configPath);

        try {
            JSONObject jObject = new JSONObject(config);
            JSONObject settings = jObject.getJSONObject("settings");

            duration = settings.optLong("duration");
            String bgm = settings.optString("backgroundAudio");
            // An empty backgroundAudio string means no background music.
            backgroundAudioPath = bgm.length() > 0 ? dataSourcePath + bgm : null;
            int height = settings.optInt("height");
            int width = settings.optInt("width");
            if (width > 0) videoWidth = width;
            if (height > 0) videoHeight = height;
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Template directories get falcon_new.json regenerated from the picture renames in
        // config.json on every call.
        if (fromAlbum) {
            rewriteFalconJson(config, dataSourcePath);
        }

        if (fromAlbum) {
            ensurePlayer();
            player.setDataSource(dataSourcePath);
            if (duration > 0) {
                player.setAudioEndTime(duration);
            }
            if (backgroundAudioPath != null) {
                player.setBgMusic(backgroundAudioPath, audioStart, audioEnd);
            }
            if (surface != null) {
                Logger.log("DebugEffectEditor", "setDataSource surface != null initPlayer ");

                Logger.log(TAG, "setDataSource() mState = STATE_PREPARE ");
                playState = STATE_PREPARE;
                applyPlayerSettings();
                if (readyListener != null) {
                    readyListener.onPrepare();
                }
            }
            // The watermark is reapplied to the new player only on this branch.
            if (watermarkText != null) {
                player.setExtraConfigPath(watermarkText);
            }
            EffectConfig templateEffect = new EffectConfig();
            templateEffect.type = EffectType.template;
            templateEffect.startTime = 0L;
            templateEffect.endTime = -1L;
            player.queueEffect(templateEffect);

            if (preparedListener != null) {
                preparedListener.onComplete();
            }
            if (sizeChangedListener != null) {
                sizeChangedListener.onVideoSizeChanged(videoWidth, videoHeight);
            }
        } else {
            // On this branch the metadata replaces the size and duration from the config, while
            // the config still supplies the background audio.
            VideoMetadata metadata = new VideoMetadata(path, false);
            videoWidth = metadata.getWidth();
            videoHeight = metadata.getHeight();
            duration = metadata.getDuration();
            rotation = metadata.getRotation();
            // Quarter-turn rotations swap the sides. For example, a 1920x1080 stream with rotation
            // 90 is treated as 1080x1920, which then picks the cropping mode in layoutAuto.
            if (rotation == 90 || rotation == 270) {
                videoWidth = metadata.getHeight();
                videoHeight = metadata.getWidth();
            }
            ensurePlayer();
            player.setDataSource(dataSourcePath);
            if (backgroundAudioPath != null) {
                player.setBgMusic(backgroundAudioPath, audioStart, audioEnd);
            }
            if (surface != null) {
                Logger.log("DebugEffectEditor", "setDataSource surface != null initPlayer ");

                Logger.log(TAG, "setDataSource() mState = STATE_PREPARE ");
                playState = STATE_PREPARE;
                applyPlayerSettings();
                if (readyListener != null) {
                    readyListener.onPrepare();
                }
            }
            if (preparedListener != null) {
                preparedListener.onComplete();
            }
            if (sizeChangedListener != null) {
                sizeChangedListener.onVideoSizeChanged(videoWidth, videoHeight);
            }
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Only internalCompletionListener reads this, and only when no completion listener is set.
     */
    public void setLooping(boolean loop) {
        looping = loop;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null)
            player.setAudioVolume(volume);
    }

    public void setMusicVolume(float volume) {
        this.musicVolume = volume;

        if (player != null) {
            player.setBgMusicVolume(volume);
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

    public void setMaxWidth(int width) {
        maxWidth = width;
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
    }

    /**
     * Takes SCALE_TYPE_FULL, WRAP or AUTO, and any other value falls back to AUTO in
     * applyScaleType. The new type takes effect at the next applyPlayerSettings.
     */
    public void setDisplayType(int type) {
        displayType = type;
    }

    public boolean isPaused() {
        return (playState == STATE_PAUSE);
    }

    public boolean isPlaying() {
        // The state check alone decides the result; the getCurrentPosition call inside the log
        // also refreshes cachedPosition.
        Logger.log(TAG, "isPlaying state is " + playState + " pos is " + getCurrentPosition());
        return playState == STATE_PLAYING;
    }

    public boolean isStopped() {
        return (playState == STATE_STOP);
    }

    /**
     * After this, start3 only sets autoStart until setDataSource2 and a surface have prepared a
     * new player.
     */
    public synchronized void stop3() {
        if (player != null) {
            player.stopPlayback();
            player.releasePlayer();
            player = null;
        }
        Logger.log(TAG, "stop() mState = STATE_STOP");
        playState = STATE_STOP;
    }

    /**
     * Releases without stopping or changing playState, so the state checks keep reporting the last
     * state.
     */
    public void release() {
        if (player != null) {
            player.releasePlayer();
            player = null;
        }
    }

    /**
     * Clears surface first so a queued SurfaceUpdateTask skips the player. Saves the playback
     * position before the player is released, and sets up a new player from the same source, to be
     * started again if the old one was playing. SurfaceUpdateTask prepares it and seeks back to that
     * position when a surface returns.
     */
    public synchronized void onSurfaceLost() {
        lock.lock();
        surface = null;
        try {
            if (player != null) {
                pendingPosition = player.getCurrentPosition();
                Logger.log("DebugEffectEditor", "viewDisappear pendingPts is "+pendingPosition);
                boolean playing = playState == STATE_PLAYING;
                stop3();
                setDataSource2(dataSourcePath, fromAlbum);
                // The player was rebuilt without a surface, so playState is STOP here and this
                // start3 only sets autoStart. Playback actually resumes when SurfaceUpdateTask
                // prepares the new player.
                if (playing) {
                    start3();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * In idle, stopped or playing state it only sets autoStart, so that applyPlayerSettings starts
     * playback after the next prepare.
     */
    public void start3() {
        Logger.log(TAG, "start() state is " + playState);

        if (playState != STATE_PAUSE && playState != STATE_PREPARE && playState != STATE_FINISH
                && playState != STATE_PLAY_COMPLETE) {
            autoStart = true;
            return;
        }
        if (playState == STATE_PLAYING) {
            return;
        }

        if (player != null) {
            // After completion the player is rewound first, so playback restarts from 0 rather
            // than from the end.
            if (playState == STATE_PLAY_COMPLETE) {
                player.seekTo(0);
            }
            player.startPlayback();
            Logger.log(TAG, "start() mState = STATE_PLAYING");
            playState = STATE_PLAYING;
        }
    }

    /**
     * Clears any pending seek on the player whatever the state, but pauses only from PLAYING.
     */
    public void pause2() {
        if (player != null) {
            player.clearSeeking();
        }

        Logger.log(TAG, "pause mState is " + playState);
        if (playState != STATE_PLAYING) {
            return;
        }
        if (player != null) {
            player.pausePlayback();
            Logger.log(TAG, "pause() mState = STATE_PAUSE");
            playState = STATE_PAUSE;
        }
    }

    /**
     * Resumes only from PAUSE. Unlike start3, it never rewinds and never sets autoStart.
     */
    public void resume() {
        if (playState != STATE_PAUSE) {
            return;
        }
        if (player != null) {
            player.resumePlayback();
            playState = STATE_PLAYING;
        }
    }

    /**
     * Creates a bare player when none exists, which has no source or surface until setDataSource2
     * and applyPlayerSettings run. The seek target is marked before the seek is issued.
     */
    public void seekTo2(long pts) {
        Logger.log("DebugEffectEditor", "seekTo mMagicPlayer ==  " + player);
        ensurePlayer();

        player.setSeeking(pts);
        player.seekTo(pts);
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Clamps the result to duration, and after completion reports duration exactly. For example,
     * duration 10000 with the player at 10040 gives 10000.
     */
    public long getCurrentPosition() {
        if (player != null) {
            cachedPosition = player.getCurrentPosition();
        }
        if (cachedPosition > duration) {
            cachedPosition = duration;
        }
        if (playState == STATE_PLAY_COMPLETE) {
            cachedPosition = duration;
        }
        return cachedPosition;
    }

    /**
     * Stored so that setDataSource2 can hand it to a new player on the template branch.
     */
    public synchronized void setWatermark(String watermark) {
        this.watermarkText = watermark;
        if (player != null) {
            player.setExtraConfigPath(watermark);
        }
    }

    /**
     * Creates a player only when none exists. The new player has no source, surface or listeners
     * yet.
     */
    private void ensurePlayer() {

        if (player == null) {
            player = new EffectPlayer(getContext());

            Logger.log("DebugEffectEditor", "initPlayer  mMagicPlayer is " + player);
        }
    }

    /**
     * Applies every stored setting to the player and prepares it, but only when both a surface and
     * a player exist. The scale mode runs first because it computes displayWidth and
     * displayHeight, which setRenderSize then uses.
     */
    private synchronized void applyPlayerSettings() {
        if (surface == null) {
            return;
        }

        if (player == null) {
            // start3 only acts in STATE_PREPARE, PAUSE, FINISH or PLAY_COMPLETE, so playState must be set to
            // STATE_PREPARE above before this call. autoStart is then cleared so later surface
            // updates prepare the player again without starting it.
            return;
        }

        try {
            applyScaleType();
            lock.lock();
            player.setOutputSurface(surface);
            player.setRenderSize(displayWidth, displayHeight);
            player.setVideoSize(videoWidth, videoHeight);
            Logger.log("DebugEffectEditor", "initPlayer set mDisplayWidth :" + displayWidth + " mDisplayHeight: " + displayHeight);
            player.setAudioVolume(volume);
            player.setBgMusicVolume(musicVolume);
            player.setErrorListener(errorListener);
            player.setFinishListener(internalCompletionListener);
            player.setDecodeStartListener(preparedListener);
            player.setSeekFinishListener(stateListener);
            player.setPlayerChangeListener(playerNotifyListener);
            if (cropEnabled) {
                player.setCropRect(cropX, cropY, cropWidth, cropHeight);
            }
            player.setReverse(reverse);
            Logger.log(TAG, "player setReverse:" + reverse);

            player.prepare();
            Logger.log(TAG, "player has prepared!");
            Logger.log(TAG, "initPlayer() mState = STATE_PREPARE");
            playState = STATE_PREPARE;
        } finally {
            lock.unlock();
        }

        if (autoStart) {
            start3();
            autoStart = false;
        }
    }

    private void applyScaleType() {
        switch (this.displayType) {
            case SCALE_TYPE_FULL:
                layoutFullType();
                break;
            case SCALE_TYPE_WRAP:
                layoutWrapType();
                break;
            case SCALE_TYPE_AUTO:
                layoutAuto();
                break;
            default:
                layoutAuto();
                break;
        }
    }

    /**
     * Scales the video to cover maxWidth x maxHeight, keeping its aspect, and centres the overflow
     * with negative margins. For example, 1920x1080 into 1080x1920 gives scales 0.5625 and about
     * 1.778, so the width becomes 3413, the height 1920 and leftMargin -1166, which crops both
     * sides.
     */
    private void layoutFullType() {
        LayoutParams layoutParams = (LayoutParams) displayView.getLayoutParams();
        float scale_width = (maxWidth / (float) videoWidth);
        float scale_height = (maxHeight / (float) videoHeight);
        int margin_left = 0;
        int margin_top = 0;
        if (scale_width == scale_height) {
            layoutParams.width = maxWidth;
            layoutParams.height = maxHeight;
        } else if (scale_width > scale_height) {   //缩放到maxWidth, 纵向应该放大到layoutParams.height
            layoutParams.width = maxWidth;
            layoutParams.height = (int) (videoHeight * scale_width);
            margin_top = -(layoutParams.height - maxHeight) / 2;
        } else {
            layoutParams.width = (int) (videoWidth * scale_height);
            layoutParams.height = maxHeight;
            margin_left = -(layoutParams.width - maxWidth) / 2;
        }
        layoutParams.leftMargin = margin_left;
        layoutParams.topMargin = margin_top;
        displayWidth = layoutParams.width;
        displayHeight = layoutParams.height;
        Log.i("DebugEffectEditor", "transFullType mDisplayWidth :" + displayWidth + " mDisplayHeight: " + displayHeight);
        displayView.setLayoutParams(layoutParams);
    }

    /**
     * Scales the video to fit inside the bounds and centres it with positive margins. For example,
     * 1920x1080 into 1080x1920 takes the smaller scale, 0.5625, giving 1080x607 with topMargin
     * 656.
     */
    private void layoutWrapType() {
        LayoutParams layoutParams = (LayoutParams) displayView.getLayoutParams();
        float scale_width = (maxWidth / (float) videoWidth);
        float scale_height = (maxHeight / (float) videoHeight);
        int margin_left = 0;
        int margin_top = 0;
        if (scale_width == scale_height) {
            layoutParams.width = maxWidth;
            layoutParams.height = maxHeight;
        } else if (scale_width > scale_height) {
            layoutParams.width = (int) (videoWidth * scale_height);
            layoutParams.height = maxHeight;
            margin_left = (maxWidth -layoutParams.width) / 2;
        } else {
            layoutParams.width = maxWidth;
            layoutParams.height = (int) (videoHeight * scale_width);
            margin_top = (maxHeight -layoutParams.height) / 2;
        }
        layoutParams.leftMargin = margin_left;
        layoutParams.topMargin = margin_top;
        displayWidth = layoutParams.width;
        displayHeight = layoutParams.height;
        Log.i("DebugEffectEditor", "transWrapType mDisplayWidth :" + displayWidth + " mDisplayHeight: " + displayHeight);
        displayView.setLayoutParams(layoutParams);
    }

    /**
     * The width always matches maxWidth and the height follows the scale. The margin centres the
     * view vertically whether it overflows the bounds or not. For example, 1280x720 into 1080x1920
     * gives 1080x607 with topMargin 656.
     */
    private void layoutFillWidth() {
        LayoutParams layoutParams = (LayoutParams) displayView.getLayoutParams();
        float scale_width = (maxWidth / (float) videoWidth);
        layoutParams.width = maxWidth;
        layoutParams.height = (int) (videoHeight * scale_width);

        int margin_top = -(layoutParams.height - maxHeight) / 2;
        int margin_left = 0;
        layoutParams.leftMargin = margin_left;
        layoutParams.topMargin = margin_top;
        displayWidth = layoutParams.width;
        displayHeight = layoutParams.height;
        Log.i("DebugEffectEditor", "transFullType mDisplayWidth :" + displayWidth + " mDisplayHeight: " + displayHeight);
        displayView.setLayoutParams(layoutParams);
    }

    /**
     * Portrait video covers the bounds, while landscape and square video fill the width.
     */
    private void layoutAuto() {
        if (videoHeight > videoWidth) {
            layoutFullType();
        } else {
            layoutFillWidth();
        }
    }

    /**
     * Posted on handler after surface events. It runs under lock, prepares the player with the
     * current settings and seeks back to pendingPosition. When done it clears pendingUpdateTask,
     * so onSurfaceReady can tell whether an update is still queued.
     */
    private class SurfaceUpdateTask implements Runnable {

        @Override
        public void run() {
            lock.lock();
            try {
                // If the surface was lost or no source was set after posting, the task does
                // nothing.
                if (dataSourcePath != null && surface != null) {
                    Logger.log("DebugEffectEditor", "UpdateSurfaceRunnable seekTo(pendingPts) is "+pendingPosition);
                    applyPlayerSettings();
                    if (pendingPosition > 0){
                        seekTo2(pendingPosition);
                    }
                    if (readyListener != null) {
                        readyListener.onPrepare();
                    }
                }
            } finally {
                lock.unlock();
            }
            pendingUpdateTask = null;
        }

    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("DebugEffectEditor", "TextureView onSurfaceTextureAvailable surfaceTexture:" + surfaceTexture + ", width:" + width + ", height:" + height);
            onSurfaceReady(surfaceTexture, width, height, true);

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("DebugEffectEditor", "TextureView onSurfaceTextureSizeChanged surfaceTexture:" + surfaceTexture + ", width:" + width + ", height:" + height);
            onSurfaceReady(surfaceTexture, width, height, false);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.i("DebugEffectEditor", "TextureView onSurfaceTextureDestroyed surfaceTexture:" + surfaceTexture);
            // Captured before onSurfaceLost nulls the field, so that this Surface can still be
            // released here.
            Surface lostSurface = surface;
            onSurfaceLost();
            if (lostSurface != null) {
                lostSurface.release();
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * Counterpart of the texture listener for SurfaceView. Unlike the texture path, the holder's
     * Surface is not released when it is destroyed.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            Log.i("TemplateEffectView", "SurfaceView surfaceCreated holder:" + holder);
            lock.lock();
            try{
                surface = holder.getSurface();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i("TemplateEffectView", "SurfaceView surfaceChanged holder:" + holder + ", width:" + width + ", height:" + height);
            // Unlike onSurfaceReady, every size change here posts a full update.
            if (pendingUpdateTask != null) {
                handler.removeCallbacks(pendingUpdateTask);
            }
            lock.lock();
            if (surface == null) {
                surface = holder.getSurface();
            }
            if (maxWidth == 0) {
                maxWidth = width;
            }
            if (maxHeight == 0) {
                maxHeight = height;
            }
            lock.unlock();
            // These are overwritten with the scaled size when the posted update runs
            // applyScaleType.
            displayWidth = width;
            displayHeight = height;
            Logger.log("DebugEffectEditor", "updateSurfaceTexture set mDisplayWidth :" + displayWidth + " mDisplayHeight: " + displayHeight);

            if (player != null) {

                player.setRenderSize(width, height);
            }
            pendingUpdateTask = new SurfaceUpdateTask();
            handler.post(pendingUpdateTask);

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("TemplateEffectView", "SurfaceView surfaceDestroyed holder:" + holder);
            onSurfaceLost();
        }
    };

    /**
     * Cancels any queued update so that only the latest surface event is applied. A Surface is
     * created only on first availability or when none exists; size changes keep the current one.
     * Zero maxWidth and maxHeight mean unset, and the first surface size fills them in. Only
     * availability posts a full update; size changes just resize the render target, and post
     * again an update they cancelled.
     */
    private void onSurfaceReady(final SurfaceTexture surfaceTexture, int width, int height, boolean available) {
        if (pendingUpdateTask != null) {
            handler.removeCallbacks(pendingUpdateTask);
        }
        lock.lock();
        if (available || surface == null) {
            surface = new Surface(surfaceTexture);
        }
        if (maxWidth == 0) {
            maxWidth = width;
        }
        if (maxHeight == 0) {
            maxHeight = height;
        }
        lock.unlock();

        if (available || pendingUpdateTask != null) {
            pendingUpdateTask = new SurfaceUpdateTask();
            handler.post(pendingUpdateTask);
        }
        displayWidth = width;
        displayHeight = height;
        Logger.log("DebugEffectEditor", "updateSurfaceTexture set mDisplayWidth :" + displayWidth + " mDisplayHeight: " + displayHeight);

        if (player != null) {

            player.setRenderSize(width, height);
        }
    }

    /**
     * Reports the view's own size on each layout pass, independent of how the video is scaled
     * inside it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        Logger.log(TAG, "onLayout " + l + "," + t + "," + r + "," + b);
        if (sizeChangedListener != null) {
            sizeChangedListener.onLayoutSizeChanged(r - l, b - t);
        }
    }

    private PlayerEvents.OnPrepareListener readyListener;
}
