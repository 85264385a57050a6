/*
 * Plays a template preview: a background audio file is decoded through MediaCodec into an
 * AudioTrack, while a frame provider supplies textures that are drawn through an effect pipeline
 * onto an EGL window surface. The playback controls (prepare, startPlayback, pausePlayback,
 * seekTo, stopPlayback, releasePlayer) post message codes to one HandlerThread, and its handler
 * runs the matching *Internal method there in posting order; frame drawing runs on that thread
 * too. The amount of audio written, held in mCurrentTimeUs under ptsLock, is the master clock, and
 * each video frame waits on timeLock until that clock catches up. The state moves from INIT to
 * PREPARE on prepare, to PLAY on start or resume, to PAUSE or FINISH, back to PREPARE on stop and
 * to INIT on release.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.device.DeviceBlacklist;
import com.garbeto.media.gl.GlMatrix2;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.TextureProgram;
import com.garbeto.media.gl.PreviewFilter;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.render.DoubleFrameBuffer;
import com.garbeto.media.shortvideo.PtsProvider;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.AudioSpeedPlayer;
import com.garbeto.media.shortvideo.audio.BaseAudioFilter;
import com.garbeto.media.shortvideo.audio.SoundTouch;
import com.garbeto.media.shortvideo.effect.EffectConfig;
import com.garbeto.media.shortvideo.effect.EffectPipeline;
import com.garbeto.media.utils.ConfigManager;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.TimeStatLogger;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.elverix.falcon2.base.IClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The filterChain used throughout is paused, resumed, seeked and released together with the
 * player's own audio. The listener callbacks are posted to the main looper, except the seek-finish
 * listener, which frameSeekListener calls directly.
 */
@TargetApi(18)
public class EffectPlayer extends BaseAudioFilter implements PlayerEvents{

    private static final String TAG = "TemplatePlayer";

    // messages handled on the player thread
    private static final int DECODE = 1;
    private static final int PREPARE = 2;
    private static final int PREPARE_FRAME = 3;
    private static final int START = 4;
    private static final int SEEK = 5;
    private static final int PAUSE = 6;
    private static final int STOP = 7;
    private static final int RELEASE = 8;
    private static final int FINISHING = 9;
    private static final int SEEK_PREVIEW = 10;
    private static final int SEEK_FLUSH_PREVIEW = 11;
    private static final int RESUME = 12;


    private Context context;

    protected Surface outputSurface;


    /**
     * Only used to identify this instance in log lines.
     */
    private PlayerEvents player = this;

    /**
     * Selects which TextureProvider createFrameProvider builds; prepareInternal forces
     * FALCONDECODE_MODE, so a PngTextureProvider is used and frames are drawn to the EGL display
     * surface.
     */
    PlayMode playMode = PlayMode.FALCONDECODE_MODE;

    private  Lock stateLock = new ReentrantLock();
    private  Condition stateCondition = stateLock.newCondition();

    /**
     * Written on the player thread by the *Internal methods, seekToPosition and onFinished; DECODE
     * re-posts itself only while this is PLAY, and updateCurrentPts skips filter seeks in every
     * other state.
     */
    private State mPlayState = State.INIT;

    /**
     * 1 when neither an audio track nor video was found, 3 when the audio decoder could not be
     * created; handed to errorListener on the main looper.
     */
    private int mErrorCode = 0;

    /**
     * Set true only at the end of releaseInternal; from then on sendMessage, sendMessageWithObj
     * and removeMessage return without touching the handler, whose looper has quit.
     */
    private AtomicBoolean mReleased = new AtomicBoolean(false);
    /**
     * Lets releaseInternal skip stopInternal when STOP was already handled.
     */
    private boolean mStopped = false;


    /**
     * True after setDataSource or a non-null setBgMusic; prepareInternal clears it when it takes
     * the music path as its own audio source.
     */
    private boolean hasBgMusic;
    private boolean hasAudio = false;
    private boolean hasVideo;

    /**
     * Starts as the template directory given to setDataSource; prepareInternal replaces it with
     * the background-music path and opens that file.
     */
    private String dataSourcePath;

    private int renderWidth;
    private int renderHeight;

    private int outputWidth = 0;
    private int outputHeight = 0;


    /**
     * Channel count of the decoded PCM; pcmSizeToDurationUs divides by it and by mSampleRate, so
     * both must be nonzero before any audio is written.
     */
    private int mChannelCount = 0;

    /**
     * Only the DECODE_MODE provider uses this surface.
     */
    protected Surface decodeSurface;

    /**
     * End of audio in milliseconds; onBufferDecoded compares it, times 1000, with mCurrentTimeUs.
     * With the default 0 the first written buffer already meets that test and ends playback, so
     * setAudioEndTime must be called with a positive value first.
     */
    private long audioEndTime;


    private AudioTrack mAudioTrack;
    /**
     * Byte size from AudioTrack.getMinBufferSize; also the largest piece writePcm writes at once
     * and the size of soundTouchArray.
     */
    private int mAudioTrackMinBuffer;
    private EffectAudioDecoder mAudioDecoder;
    private FrameDrawer mGLRender;
    private EffectPipeline mEffectRender;

    private String bgMusicPath;
    /**
     * In milliseconds: it is multiplied by 1000 against microsecond pts in audioDecodeListener and
     * added to millisecond seek targets in seekToPosition.
     */
    private long bgMusicStartTime;
    private long bgMusicEndTime;


    /**
     * Monitor for waitVideo; notifyWaiters wakes a waiting frame early on stop and release.
     */
    private final Object timeLock = new Object();

    /**
     * Pts of the first frame synced since the last reset; seeks and onFinished set it to -1 so the
     * next synced frame replaces it.
     */
    private long mFirstVideoPts;
    /**
     * Guards mCurrentTimeUs and mAudioTrackWrited together, so getCurrentPts never subtracts a
     * latency computed from a write count that does not match the stored time.
     */
    private Object ptsLock = new Object();

    /**
     * Window surface for outputSurface, created in prepareInternal; in RENDER_MODE doSomeWork does
     * nothing while it is null.
     */
    private EGLSurface mDisplaySurface;

    private Handler playerHandler;

    private HandlerThread playerThread;

    /**
     * Separate background-music player; while hasBgMusic is true its relative pts replaces the
     * AudioTrack clock in getCurrentPts.
     */
    private AudioSpeedPlayer bgMusicDecoder;

    private int mSampleRate = 0;

    private OnErrorListener errorListener;
    private OnStartListener finishListener;
    private OnCompleteListener decodeStartListener;
    private OnPlayerChangeListener playerChangeListener;
    private OnStopListener stopListener;
    private OnFinishListener seekFinishListener;

    /**
     * Returns the audio clock in microseconds used to pace video. Without background music it
     * takes mCurrentTimeUs, the pts of audio written so far, and while the track is playing
     * subtracts the duration still queued in it; e.g. 200000 us written with 40000 us not yet
     * played gives 160000. It also stamps mRenderStartTime on the first call after a reset.
     */
    public long getCurrentPts() {
        synchronized (ptsLock) {
            if(hasBgMusic && bgMusicDecoder!=null){
                return bgMusicDecoder.getRelativePts();
            }
            if (mRenderStartTime == -1) {
                mRenderStartTime = System.nanoTime() / 1000;
            }
            long pts = mCurrentTimeUs;
            if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                long latency = getAudioTrackLatencyUs();
                if (latency > 0) {
                    pts -= latency;
                }
            }
            return pts;
        }
    }

    public void setErrorListener(OnErrorListener listener){
        this.errorListener = listener;
    }

    /**
     * The listener's onStart is posted to the main looper by onFinished when playback reaches the
     * end.
     */
    public void setFinishListener(OnStartListener listener){
        this.finishListener= listener;
    }

    /**
     * onComplete is posted to the main looper by startVideoDecode during prepare.
     */
    public void setDecodeStartListener(OnCompleteListener listener){
        this.decodeStartListener = listener;
    }
    public void setPlayerChangeListener(OnPlayerChangeListener listener){
        this.playerChangeListener = listener;
    }

    /**
     * onFinish is called by frameSeekListener when the provider reports a frame after a seek, on
     * the thread that delivers that callback.
     */
    public void setSeekFinishListener(OnFinishListener listener){
        this.seekFinishListener = listener;
    }

    /**
     * Read by prepareInternal through getInputSurface to create the EGL window surface, so it must
     * be set before prepare.
     */
    public void setOutputSurface(Surface surface) {
        this.outputSurface = surface;
    }

    /**
     * Size of the display surface; each frame is scaled centre-inside into it and drawn at this
     * size.
     */
    public void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
    }

    /**
     * When both are positive, prepareInternal passes them to the frame provider; the size the
     * provider then reports sizes the renderer and effect pipeline.
     */
    public void setVideoSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    /**
     * Template frames are generated in time order, so there is nothing to play backwards.
     */
    public void setReverse(boolean reverse) {
    }


    /**
     * Creates the effect pipeline and starts the player thread at once, so messages can be posted
     * from construction on; releasePlayer is what quits that thread.
     */
    public EffectPlayer(Context context){
        this.context = context;
        mEffectRender = new EffectPipeline(context);
        initPlayerThread();
    }


    /**
     * Creates the thread only once. Messages run one at a time in posting order, so a state change
     * made by one handler is seen by the next without locks.
     */
    private void initPlayerThread() {
        if(playerThread ==null){
            Logger.d("DebugEffectEditor","EffectNormalPlayer startPlayerThread");
            playerThread = new HandlerThread("EffectNormalPlayer:Handler",Process.THREAD_PRIORITY_AUDIO);
            playerThread.start();
            playerHandler = new Handler(playerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Logger.d("DebugEffectEditor", "EffectNormalPlayer handleMessage :" + msg.what + " Player is " + String.valueOf(player));
                    switch (msg.what) {
                        case DECODE:
                            doSomeWork();
                            break;
                        case PREPARE:
                            prepareInternal();
                            break;
                        case PREPARE_FRAME:
                            prepareFrameInternal();
                            break;
                        case START:
                            startInternal();
                            break;
                        case SEEK:
                            // SEEK and SEEK_PREVIEW carry their arguments in msg.obj as
                            // SeekMessage and EffectRequest.
                            seekToPosition(((SeekMessage)msg.obj).positionUs);
                            break;
                        case PAUSE:
                            pauseInternal();
                            break;
                        case STOP:
                            stopInternal();
                            break;
                        case RELEASE:
                            releaseInternal();
                            break;
                        case FINISHING:
                            onFinished();
                            break;
                        case SEEK_PREVIEW:
                            renderEffectFrame(((EffectRequest)msg.obj).effect,((EffectRequest)msg.obj).pts);
                            break;
                        case SEEK_FLUSH_PREVIEW:
                            flushEffect();
                            break;
                        case RESUME:
                            resumeInternal();
                            break;
                        default:
                            break;
                    }
                    // Returning false makes the Handler also call its own handleMessage, which
                    // does nothing for a plain Handler.
                    return false;
                }
            });
        }
    }

    /**
     * One step of the playback loop: draws the next frame if the provider has one, then either
     * reports the end of the video or re-posts DECODE while playing. Because processVideoSync
     * blocks inside onFrameProvided, each step waits for the audio clock, which paces the loop.
     * Outside PLAY a step draws at most one frame and stops, which is how a seek while paused
     * shows its target frame.
     */
    private void doSomeWork() {
        Logger.d("DebugEffectEditor", "doSomeWork :"+player);
        // Without a display surface in RENDER_MODE nothing is drawn and DECODE is not re-posted,
        // so the loop ends here until something posts DECODE again.
        if (playMode == PlayMode.RENDER_MODE && mDisplaySurface == null) {
            Logger.d("DebugEffectEditor", "doSomeWork just return mPlayState  :"+mPlayState + " mDisplayEGLSurface: "+mDisplaySurface);
            return;
        }
        if (mFrameProvider.isPrepared()) {
            TextureProvider.Frame textureFrame = mFrameProvider.getFrame(true);
            Logger.d("DebugEffectEditor", "DebugFinishBug doSomeWork getTextureFrametrue textureFrame = " + textureFrame);
            if(textureFrame!=null){
                onFrameProvided(textureFrame);
                Logger.d("DebugEffectEditor", "DebugFinishBug doSomeWork onFrameProvide textureFrame.pts " + textureFrame.ptsUs);
            }
        }

        // The FINISH check keeps a provider that stays at end of stream from reporting the end
        // again after onFinished has run; after reporting, DECODE is not re-posted, so the loop
        // stops.
        if (mFrameProvider.isEndOfStream() && mPlayState != State.FINISH) {
            onVideoDecodeFinished(false);
            Logger.d("DebugEffectEditor", "doSomeWork onFrameProviderFinished:"+ player);
        } else {
            if (mPlayState == State.PLAY){
                sendMessage(DECODE);
            }
        }
    }

    // 播放器相关的视频音频变量
    private TextureProvider mFrameProvider;

    /**
     * False until prepareFrameInternal draws the first frame; while false, seekTo only records its
     * target.
     */
    private boolean mHaveOneFrame = false;

    // 视频编辑的信息
    private boolean hasCropRect;


    /**
     * Crop rectangle in renderer pixels, applied in onFrameProvided before the centre-inside
     * scaling.
     */
    private int cropLeft, cropTop, cropWidth, cropHeight;


    // 处理seek逻辑
    private boolean mPendingSeek = false;
    /**
     * Seek target in microseconds recorded by seekTo before the first frame; prepareFrameInternal
     * consumes it and resets it to 0, and 0 means use previewPositionUs instead.
     */
    private long mTmpPositionUsForRendering;

    /**
     * Microsecond timestamp; -1 means unset, and getCurrentPts fills it on its next call.
     */
    private long mRenderStartTime = -1;

    /**
     * Pts of the last drawn frame, captured by queueEffect so an effect is previewed at the frame
     * on screen.
     */
    private long mLastVideoPts = 0;

    private EglContextManager mEglEnvironment;



    /**
     * Seek target in milliseconds as passed to seekToPosition or setSeeking; getCurrentPosition
     * reports it while seeking is true.
     */
    private long mTmpPositionUsForSeek =0;




    /**
     * True from a seek request until the next frame arrives; onFrameProvided and frameSeekListener
     * clear it.
     */
    private boolean seeking = false;



    /**
     * True only while onFinished runs; startInternal re-posts START if a seek is pending during
     * it.
     */
    private boolean mOnFinishing = false;

    private String extraConfigPath;
    /**
     * JSON effect config chosen by setDataSource; renderEffectFrame adds it to the pipeline before
     * each preview config.
     */
    private String falconConfigPath;


    /**
     * Returns milliseconds: the pending seek target while seeking, otherwise the written-audio
     * clock, e.g. mCurrentTimeUs 2500000 gives 2500. Unlike getCurrentPts it does not subtract the
     * AudioTrack latency.
     */
    public long getCurrentPosition() {
        if(seeking){
            Logger.d("DebugEffectEditor", "getCurrentPosition when Seeking return tmpPositionForSeek " + mTmpPositionUsForSeek);
            return mTmpPositionUsForSeek;
        }else {
            long us = mCurrentTimeUs/1000;
            Logger.d("DebugEffectEditor", "getCurrentPosition return " + us);
            return us;
        }
    }


    public void onAudioDecodeFinished(boolean b) {

    }


    /**
     * PtsProvider view of getCurrentPts; Java monitors are reentrant, so taking ptsLock here and
     * again inside getCurrentPts does not block.
     */
    private class PlayerPtsProvider implements PtsProvider {

        private long pts;

        @Override
        public long getPts() {

            synchronized (ptsLock) {
                pts = getCurrentPts();
            }
            Logger.d("DebugEffectEditor","EffectNormalPlayer PlayerPtsProvider getPts  :"+pts);
            return pts;
        }
    }




    PlayerPtsProvider ptsProvider = new PlayerPtsProvider();






    /**
     * Once set, hasCropRect stays true for the life of the player and every later frame is
     * cropped.
     */
    public void setCropRect(int x, int y, int cropWidth, int cropHeight) {
        hasCropRect = true;
        this.cropLeft = x;
        this.cropTop = y;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    /**
     * Takes a template directory that is joined directly to file names, so it needs a trailing
     * separator: for "/a/b/" the config is /a/b/falcon_new.json when that file exists, otherwise
     * /a/b/falcon.json, and the audio is /a/b/backgroundAudio.mp3. Resetting the state to INIT is
     * what lets prepareInternal run again.
     */
    public void setDataSource(String path) {
        mPlayState = State.INIT;
        this.dataSourcePath = path;
        if (fileExists(path + "falcon_new.json")) {
            this.falconConfigPath = path + "falcon_new.json";
        } else {
            this.falconConfigPath = path + "falcon.json";
        }

        hasBgMusic = true;
        this.bgMusicPath = path + "backgroundAudio.mp3";
        this.bgMusicStartTime = 0;
        this.bgMusicEndTime = 15 * 1000;
    }




    /**
     * Returns null for any mode outside the three listed.
     */
    public TextureProvider createFrameProvider() {
        if (playMode == PlayMode.RENDER_MODE) {
            return new VideoDecoder();
        } else if (playMode == PlayMode.DECODE_MODE) {
            return new VideoTextureProvider(decodeSurface);
        } else if (playMode == PlayMode.FALCONDECODE_MODE){
            return new PngTextureProvider();
        }

        return null;
    }



    /**
     * Asynchronous: posts PREPARE and returns; success is signalled through decodeStartListener
     * and failure through errorListener, both on the main looper.
     */
    public void prepare() {
        Logger.d("DebugEffectEditor","Prepare call: "+this);
        sendMessage(PREPARE);
    }

    /**
     * Builds the pipeline on the player thread: opens the audio track of the background music,
     * creates the EGL surface, frame provider, GL renderer and effect clock, then the MediaCodec
     * audio decoder and AudioTrack, starts decoding, sets PREPARE and posts PREPARE_FRAME to draw
     * the first frame. In any state but INIT it does nothing, so a second prepare without
     * setDataSource or release is ignored.
     */
    private void prepareInternal() {
        if (mPlayState != State.INIT) {
            return;
        }

        Logger.d("DebugEffectEditor","prepareInternal call: "+this);

        MediaExtractor mediaExtractor = null;

        mErrorCode = 0;

        playMode = PlayMode.FALCONDECODE_MODE;

        // the background music becomes the data source whose audio track is decoded
        dataSourcePath = bgMusicPath;
        hasBgMusic = false;
        bgMusicPath = null;

        // Index of the selected audio track; stays -1 when there is no audio file, the file has no
        // audio track, or the extractor throws.
        int audioTrack = -1;
        try {
            if (dataSourcePath != null) {
                mediaExtractor = MediaUtil.createExtractor(dataSourcePath);
                audioTrack = MediaUtil.getAndSelectAudioTrackIndex(mediaExtractor);
                if (audioTrack != -1) {
                    hasAudio = true;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Without an audio track the extractor is not needed and is released at once.
        if (audioTrack == -1 && mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }

        outputSurface = getInputSurface();
        decodeSurface = getDecodeSurface();


        playMode = PlayMode.FALCONDECODE_MODE;


        // The EGL context is created and made current on the player thread, so every later draw
        // must run on it as well; an existing environment is reused.
        if ((playMode == PlayMode.RENDER_MODE || playMode == PlayMode.FALCONDECODE_MODE) && mEglEnvironment == null) {
            mEglEnvironment = new EglContextManager();
            mDisplaySurface = mEglEnvironment.createWindowSurface(outputSurface);
            mEglEnvironment.makeCurrent(mDisplaySurface);
        }

        mFrameProvider = createFrameProvider();
        assert mFrameProvider != null;
        mFrameProvider.setPath(dataSourcePath);
        mFrameProvider.attachSurface(mEglEnvironment, mDisplaySurface);
        // The provider's prepare result sets hasVideo, which gates the video handling in start,
        // pause, seek, stop and release.
        hasVideo = mFrameProvider.prepare();


        if (playMode == PlayMode.RENDER_MODE && hasVideo || playMode == PlayMode.FALCONDECODE_MODE) {
            if (outputWidth > 0 && outputHeight > 0) {
                mFrameProvider.setSize(outputWidth, outputHeight);
            }

            int width = mFrameProvider.getWidth();
            int height = mFrameProvider.getHeight();


            mFrameProvider.setErrorListener(errorListener);

            // The renderer and effect pipeline are sized from the provider after any setSize, so
            // they match the frames it produces.
            mGLRender = new FrameDrawer(mFrameProvider.isRealtime());
            mGLRender.setSize(width, height);
            mGLRender.init();

            // The effect pipeline reads time from AudioClock, which reports the last synced video
            // pts in milliseconds.
            mEffectRender.setClock(new AudioClock());
            mEffectRender.onSizeChanged(width, height);

            // Seek completion from the provider arrives through frameSeekListener.
            mFrameProvider.setReadyListener(frameSeekListener);
            mFrameProvider.setFrameCallback(null);

        }

        if (hasAudio && audioTrack != -1) {
            MediaFormat audioFormat = mediaExtractor.getTrackFormat(audioTrack);

            if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                audioFormat.getLong(MediaFormat.KEY_DURATION);
            } else {
                Logger.e(TAG, "no audio duration!");
            }

            // On blacklisted devices whose config value "audio-mixed" is "1", the format is marked
            // is-adts before the decoder is created, unless it already has that key.
            if (DeviceBlacklist.isBlacklisted() && !audioFormat.containsKey("is-adts") && !TextUtils.isEmpty(ConfigManager.getInstance().getValue("audio-mixed"))
                    && "1".equals(ConfigManager.getInstance().getValue("audio-mixed"))) {
                audioFormat.setInteger("is-adts", 1);
            }

            String audioDecodType = MediaUtil.getMimeTypeFor(audioFormat);

            CodecWrapper audioDecoder = null;
            try {
                // No surface is given; decoded PCM reaches this class as ByteBuffers in
                // onBufferDecoded.
                audioDecoder = CodecFactory.createDecoderWithSurface(audioFormat, null);
            } catch (Exception e) {
                // On failure the extractor is released, error 3 is posted to the main looper and
                // the state stays INIT, so prepare can be posted again.
                ThrowableExtension.printStackTrace(e);
                mediaExtractor.release();
                Logger.d(TAG, "Prepare fail, can not init video decode MediaCodec");
                mErrorCode = 3;
                if(errorListener!=null){
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorListener.onError(mErrorCode);
                        }
                    });

                }
                return;
            }


            // The AudioTrack is configured from the track format; onFormatChanged rebuilds it if
            // the decoder later reports different values.
            mSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            createAudioTrack();

            mAudioDecoder = new EffectAudioDecoder(mediaExtractor,audioDecoder);
            // Decoded buffers go to listener, which writes them into the AudioTrack and advances
            // the audio clock.
            mAudioDecoder.setCallback(listener);
        }


        if (hasBgMusic) {
            Logger.d(TAG, "prepare bg music");
            bgMusicDecoder = new AudioSpeedPlayer();
            try {
                bgMusicDecoder.setLooping(false);
                bgMusicDecoder.setDataSource(bgMusicPath);
                bgMusicDecoder.setVolume(bgMusicVolume);
                bgMusicDecoder.setDecodeListener(audioDecodeListener);
                bgMusicDecoder.prepare();

                bgMusicDecoder.setOnCompleteListener(new AudioSpeedPlayer.OnPlayerCompleteListener() {
                    @Override
                    public void onComplete() {
                        mAudioFinished = true;
                        bgMusicDecoder.pause();
                        sendMessage(FINISHING);
                    }
                });
                bgMusicDecoder.start();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // 判断是否出现错误
        if (audioTrack == -1 && !hasVideo) {
            Logger.d(TAG, "Prepare fail, no track");
            // Error 1: neither an audio track nor video was found; the state stays INIT.
            mErrorCode = 1;
            if(errorListener!=null){
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onError(mErrorCode);
                    }
                });

            }
            return;
        }

        // Resets the audio clock and write counters before either decoder produces output.
        startVideoDecode();


        if(mAudioDecoder!=null){
            // Started and paused at once, so the decoder is ready but writes nothing until
            // startPlayback resumes it.
            mAudioDecoder.start();
            mAudioDecoder.pause();
        }



        Logger.d("DebugEffectEditor","prepareInternal set playState PREPARE currstatus = "+ mPlayState);
        mPlayState = State.PREPARE;
        // 判断是否准备好了
        if (mPlayState != State.PREPARE) {
            if(errorListener!=null){
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onError(mErrorCode);
                    }
                });

            }
            return;
        }

        // The first frame is fetched in a separate message, where a seek recorded by seekTo before
        // the first frame is applied.
        sendMessage(PREPARE_FRAME);
    }



    /**
     * Overridable sources of the output and decode surfaces; by default they return the fields set
     * by callers.
     */
    protected Surface getInputSurface() {
        return outputSurface;
    }

    protected Surface getDecodeSurface() {
        return decodeSurface;
    }




    /**
     * Fetches the first frame after prepare. It spins until the provider reports prepared and
     * re-posts itself while no frame is ready. If seekTo recorded a target before the first frame,
     * the frame is dropped, video and audio seek to the target and the method re-posts itself to
     * fetch a frame there; otherwise the frame is drawn and mHaveOneFrame lets later seeks post
     * SEEK messages.
     */
    private void prepareFrameInternal() {
        Logger.d("DebugEffectEditor","prepareFrameInternal waiting ready");
        while (!mFrameProvider.isPrepared()) {

        }
        TextureProvider.Frame textureFrame = mFrameProvider.getFrame(true);


        if (textureFrame == null) {
            sendMessage(PREPARE_FRAME);
            return;
        }

        Logger.d("DebugEffectEditor","prepareFrameInternal have First frame , pts is "+textureFrame.ptsUs);

        if(mPendingSeek){
            Logger.d("DebugEffectEditor","prepareFrameInternal have First frame pauseSeekTo(previewPosition) previewPosition is" +previewPositionUs);
            mFrameProvider.onFrameReleased(textureFrame);
            synchronized (this) {
                // A recorded seekTo target wins and 0 falls back to previewPositionUs. The flags
                // change under the monitor seekTo uses; a seekTo arriving afterwards sets
                // mPendingSeek again, because mHaveOneFrame is still false, and the re-posted
                // PREPARE_FRAME handles it.
                previewPositionUs = mTmpPositionUsForRendering == 0 ? previewPositionUs : mTmpPositionUsForRendering;
                mPendingSeek = false;
                mTmpPositionUsForRendering = 0;
            }
            mFrameProvider.requestSeek(previewPositionUs);
            if(mAudioDecoder!=null){
                mAudioDecoder.seekTo(previewPositionUs);
                // The audio clock takes the position the audio decoder reports after its seek, not
                // the requested target.
                updateCurrentPts(mAudioDecoder.getPresentationTimeUs());
            }
            previewPositionUs = 0;
            Logger.d("DebugEffectEditor"," prepareFrameInternal  prepare again for pendingSeek = "+mTmpPositionUsForRendering);
            sendMessage(PREPARE_FRAME);
            return;
        }else{
            mHaveOneFrame = true;
            onFrameProvided(textureFrame);
            Logger.d("DebugEffectEditor","DebugDuetPlayer prepareFrameInternal  onFrameProvide finish");
        }
    }

    /**
     * Starts the provider and calls its onStop right after; resets the audio clock, the
     * written-byte count and the start timestamps to zero, then posts
     * decodeStartListener.onComplete to the main looper.
     */
    private void startVideoDecode() {
        Logger.d(TAG, "startVideoDecode");
        if (hasVideo && mFrameProvider != null) {
            mFrameProvider.start();
            mFrameProvider.onStop();
        }
        updateCurrentPts(0);

        mAudioTrackWrited = 0;
        mStartNano = 0;
        mRenderStartTime = -1;

        if (decodeStartListener != null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    decodeStartListener.onComplete();
                }
            });

        }
    }





    /**
     * Removes any queued DECODE first, so no further frame step runs between this call and the
     * PAUSE message.
     */
    public void pausePlayback() {

        Logger.d(TAG, "EffectNormalPlayer pauseInternal state is " + mPlayState);
        removeMessage(DECODE);
        sendMessage(PAUSE);
    }


    private void pauseInternal() {
        Logger.e(TAG, "EffectNormalPlayer pauseInternal state is " + mPlayState);

        State state = mPlayState;
        // Pausing is ignored before the first start (PREPARE), after the end (FINISH) and when
        // already paused.
        if (state == State.PAUSE || state == State.FINISH || state == State.PREPARE) {
            return;
        }

        if (hasAudio) {
            if(mAudioDecoder!=null){
                mAudioDecoder.pause();
            }

            // Flushing discards PCM queued in the AudioTrack, and mAudioTrackWrited is zeroed with
            // it so the latency in getCurrentPts starts from an empty track; exceptions from the
            // track here are swallowed.
            if (mAudioTrack != null &&  mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    mAudioTrack.pause();
                    if(filterChain!=null){
                        filterChain.pauseAll();
                    }
                    mAudioTrackWrited = 0;
                    mAudioTrack.flush();
                } catch (Exception e) {
                }
            }

            if (filterChain != null) {
                filterChain.pauseAll();
            }

            // SoundTouch's buffered samples are cleared so they are not played after the next
            // start.
            if (soundTouch != null) {
                soundTouch.clear();
            }

        }
        if (hasVideo && mFrameProvider != null) {
            // The provider loops while paused; startInternal and resumeInternal switch looping off
            // again with disableLoop.
            mFrameProvider.enableLoop();
        }


        if (hasBgMusic && bgMusicDecoder!=null) {
            bgMusicDecoder.pause();
        }

        Logger.d("DebugEffectEditor", "EffectNormalPlayer pauseInternal set playState PAUSE");
        mPlayState = State.PAUSE;

    }


    /**
     * Posts START; from FINISH this rewinds to 0, otherwise playback continues from the current
     * position.
     */
    public void startPlayback(){
        sendMessage(START);
    }

    public void startInternal() {
        Logger.d("DebugEffectEditor","EffectNormalPlayer start call: "+this);
        if (mPlayState == State.PLAY) {
            return;
        }

        // While onFinished is running with a pending seek, START is re-posted and tried again
        // after the messages already queued.
        if(mPendingSeek && mOnFinishing){
            sendMessage(START);
            return;
        }

        // Restarting after the end rewinds video, audio and the clock to 0. A seek after the end
        // moves the state to PAUSE, so start then plays from the seek target instead.
        if(mPlayState == State.FINISH){
            Logger.d("DebugEffectEditor", "EffectNormalPlayer start call mPlayState == STATE.FINISH seek to 0 " + this);
            if (mFrameProvider != null) {
                mFrameProvider.seekTo(0L);
            }

            if(mAudioDecoder!=null){
                mAudioDecoder.seekTo(0L);
            }

            updateCurrentPts(0);
        }


        if (hasAudio) {
            if(mAudioDecoder!=null){
                mAudioDecoder.resume();
            }

            if (mAudioTrack != null ) {
                try{
                    mAudioTrack.play();
                }catch (IllegalStateException e){
                    Logger.d("DebugEffectEditor", "mAudioTrack.play() error:" + e.getMessage());
                }
            }
            if (filterChain != null) {
                filterChain.resumeAll();
            }
        }
        if (hasVideo && mFrameProvider != null) {
            mFrameProvider.disableLoop();
        }
        if(mPlayState == State.FINISH){
            if (hasBgMusic && bgMusicDecoder != null) {
                bgMusicDecoder.seekTo(0L);
                bgMusicDecoder.start();
                bgMusicDecoder.resume();
            }
        }else{
            if (hasBgMusic && bgMusicDecoder != null) {
                bgMusicDecoder.seekTo(0L);
                bgMusicDecoder.start();
                bgMusicDecoder.resume();
            }
        }



        // Tested before the state changes: starting from PREPARE or FINISH resets the timing
        // counters, while starting from PAUSE keeps them so the clock continues.
        if(mPlayState != State.PAUSE){
            mAudioTrackWrited = 0;
            mStartNano = 0;
            mRenderStartTime = -1;
        }


        Logger.d("DebugEffectEditor", "EffectNormalPlayer start set playState START");
        mPlayState = State.PLAY;
        // Starts the DECODE loop, which keeps re-posting itself while the state stays PLAY.
        sendMessage(DECODE);
    }


    public void resumePlayback(){
        sendMessage(RESUME);
    }

    /**
     * Like startInternal but never rewinds, never seeks the background music to 0 and never resets
     * the timing counters; any state other than PLAY, including PREPARE and FINISH, becomes PLAY.
     */
    private void resumeInternal() {
        Logger.d("DebugEffectEditor", "EffectNormalPlayer resumeInternal call: " +this);
        if (mPlayState == State.PLAY) {
            return;
        }

        if (hasAudio) {
            if(mAudioDecoder!=null){
                mAudioDecoder.resume();
            }

            if (mAudioTrack != null ) {
                try{
                    mAudioTrack.play();
                }catch (IllegalStateException e){
                    Logger.d("DebugEffectEditor", "mAudioTrack.play() error:" + e.getMessage());
                }
            }
            if (filterChain != null) {
                filterChain.resumeAll();
            }
        }
        if (hasVideo && mFrameProvider != null) {
            mFrameProvider.disableLoop();
        }
        if (hasBgMusic && bgMusicDecoder != null) {
            bgMusicDecoder.start();
            bgMusicDecoder.resume();
        }

        mPlayState = State.PLAY;
        sendMessage(DECODE);
    }

    /**
     * Fallback seek target in microseconds for prepareFrameInternal when seekTo recorded none;
     * reset to 0 after use and on stop.
     */
    private long previewPositionUs;

    /**
     * Takes milliseconds: the value is multiplied by 1000 when stored as a microsecond target, and
     * seekToPosition multiplies the posted value the same way, so seekTo(1500) seeks to 1500000
     * us. Before the first frame, or while a recorded seek is pending, it only records the target.
     * Otherwise it removes queued DECODE, PAUSE, PREPARE, PREPARE_FRAME, START and SEEK messages
     * and posts one SEEK, so rapid calls collapse to the latest position.
     */
    public void seekTo(long positionUs) {
        Logger.d("DebugEffectEditor","seekTo onFinishing = "+mOnFinishing +" haveOneFrame = "+mHaveOneFrame+ " isPendingSeek =  "+mPendingSeek +" mPlayState = "+ mPlayState);
            synchronized (this) {
            if (!mHaveOneFrame || mPendingSeek) {
                mPendingSeek = true;
                mTmpPositionUsForRendering = positionUs * 1000;
                Logger.d("DebugEffectEditor", "seekTo just return  because onFinishing = " + mOnFinishing + " haveOneFrame = " + mHaveOneFrame + " isPendingSeek =  " + mPendingSeek);
                return;
            }
            }
            SeekMessage seekMessage =new SeekMessage();
            seekMessage.positionUs = positionUs;
            removeMessage(DECODE);
            removeMessage(PAUSE);
            removeMessage(PREPARE);
            removeMessage(PREPARE_FRAME);
            removeMessage(START);
            removeMessage(SEEK);
            sendMessageWithObj(SEEK,seekMessage);

    }




    /**
     * Clears the preview effect by giving the pipeline a null config at pts 0.
     */
    public void flushEffect(){
        if(mEffectRender!=null){
            mEffectRender.setConfig(null,0L);
        }
    }

    /**
     * Runs on the player thread through SEEK_PREVIEW. The template config and the optional extra
     * config are added to the pipeline on every call before the effect is set at the given pts;
     * nothing is drawn here, and the pipeline applies the effect in onFrameProvided's process
     * call.
     */
    public void renderEffectFrame(EffectConfig effect,long pts){
        if(mEffectRender!=null){
            if(falconConfigPath!=null){
                mEffectRender.addPath(falconConfigPath);
            }
            if(extraConfigPath!=null){
                mEffectRender.appendPath(extraConfigPath);
            }
            mEffectRender.setConfig(effect,pts);
        }

    }

    /**
     * Handles SEEK on the player thread. A seek while PLAY is dropped and only clears seeking.
     * Otherwise video, audio and background music move to the target, the clock is set to it and
     * the write count and first pts are reset. FINISH becomes PAUSE so a later start does not
     * rewind to 0, and one DECODE is posted to draw the frame at the new position; since the state
     * is not PLAY, that DECODE does not repeat.
     */
    public void seekToPosition(long position){
        Logger.d("TemplatePlayer","seekTo " + position);

        long positionUs = position * 1000;
        if (mPlayState == State.PLAY) {
            seeking = false;
            Logger.d("DebugEffectEditor", "seekTo just return  because mPlayState == STATE.PLAY");
            return;
        }
        seeking = true;
        this.mTmpPositionUsForSeek = position;
        if (hasVideo && mFrameProvider != null) {
            Logger.d("DebugEffectEditor", "seekTo  video handlePauseSeek " + positionUs+ " "+this);
            mFrameProvider.requestSeek(positionUs);
        }
        if (hasAudio && mAudioDecoder!=null) {
            Logger.d("DebugEffectEditor", "seekTo audio directSeekTo " + positionUs+ " "+this);
            mAudioDecoder.seekTo(positionUs);
        }
        if (hasBgMusic && bgMusicDecoder != null) {
            // The background music is sought in milliseconds offset by its start time, e.g. start
            // 2000 and target 500000 us gives 2500.
            bgMusicDecoder.seekTo((int) (bgMusicStartTime + positionUs / 1000));
        }
        mAudioTrackWrited = 0;
        mFirstVideoPts = -1;
        updateCurrentPts(positionUs);
        mRenderStartTime =System.nanoTime() / 1000;
        mStartNano = System.nanoTime() / 1000;
        if (mPlayState == State.FINISH) {
            Logger.d("DebugEffectEditor", "seekTo set playState PAUSE");
            mPlayState = State.PAUSE;
        }
        sendMessage(DECODE);

    }

    /**
     * Marks a seek in progress with its target in milliseconds, so getCurrentPosition reports the
     * target at once; onFrameProvided, frameSeekListener or clearSeeking end it.
     */
    public void setSeeking(long position) {
        Logger.d("DebugEffectEditor", "EffectNormalPlayer setSeeking  " + position);
        mTmpPositionUsForSeek = position;
        seeking = true;
    }


    public void clearSeeking() {
        Logger.d("DebugEffectEditor", "EffectNormalPlayer clearSeeking  ");
        seeking = false;
    }




    /**
     * Wakes a frame blocked in waitVideo before posting STOP, so the player thread reaches the
     * message without finishing its wait.
     */
    public void stopPlayback(){
        Logger.d("DebugEffectEditor","EffectNormalPlayer Stop player is " +this);
        notifyWaiters();
        sendMessage(STOP);

    }

    /**
     * Stops the provider, audio decoder, AudioTrack, background music and effect pipeline,
     * releases the display program, filter chain and SoundTouch, resets the seek bookkeeping and
     * sets the state to PREPARE. The audio decoder is dropped and the AudioTrack is stopped but
     * kept; releaseInternal releases it.
     */
    public  void stopInternal(){
        Logger.d("DebugEffectEditor","EffectNormalPlayer StopInternal player is " +this);
        // Every queued playback message, including further STOPs, is removed so none runs against
        // the stopped components.
        removeMessage(DECODE);
        removeMessage(PAUSE);
        removeMessage(RESUME);
        removeMessage(SEEK);
        removeMessage(PREPARE);
        removeMessage(PREPARE_FRAME);
        removeMessage(STOP);
        removeMessage(START);

        if (hasVideo && mFrameProvider != null) {
            mFrameProvider.stop();
            mFrameProvider.setFrameCallback(null);
        }

        if (hasAudio) {
            if(mAudioDecoder!=null){
                mAudioDecoder.stop();
                mAudioDecoder = null;
            }


            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    mAudioTrack.stop();
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "mAudioTrack.stop() error:" + e.getMessage());
                }
            }

            if (filterChain != null) {
                filterChain.releaseAll();
            }
            if (soundTouch != null) {
                soundTouch.release();
                soundTouch = null;
            }

        }

        if(hasBgMusic && bgMusicDecoder!=null){
            bgMusicDecoder.stop();
        }

        if (mEffectRender != null) {
            mEffectRender.release();
        }

        if(mDisplayProgram!=null){
            mDisplayProgram.release();
            mDisplayProgram = null;
        }


        if (filterChain!= null) {
            filterChain.releaseAll();
        }
        mHaveOneFrame = false;
        mPendingSeek = false;
        mTmpPositionUsForRendering = 0;
        // With the offscreen buffer dropped, onFrameProvided creates a new one at the renderer
        // size on the next frame.
        offscreenBuffer= null;
        previewPositionUs = 0;


        Logger.d("DebugEffectEditor", "stop set playState PREPARE");
        mPlayState = State.PREPARE;
        // The stop listener fires once: it is posted to the main looper and cleared after it runs.
        if(stopListener!=null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("DebugEffectEditor", "Stop callback player is " +this);
                    stopListener.onStop();
                    stopListener = null;
                }
            });

        }
        Logger.d("DebugEffectEditor","Stop finish player is " +this);
        // Set under the instance monitor, the same one releasePlayer waits on.
        synchronized (this){
            mStopped = true;
        }


    }


/**
 * Blocking release: posts RELEASE and waits in 50 ms steps until releaseInternal sets mReleased,
 * waking any waitVideo each time so the player thread can reach the message. It must not be called
 * on the player thread, which would then never process RELEASE. An interrupt during the wait is
 * remembered and restored on exit rather than ending the wait, and a second call returns at once.
 */
public synchronized void releasePlayer() {
        if(mReleased.get()){
            return;
        }

        Logger.d("DebugEffectEditor","EffectNormalPlayer release "+player);

        removeMessage(DECODE);
        removeMessage(PAUSE);
        removeMessage(RESUME);
        removeMessage(SEEK);
        removeMessage(PREPARE);
        removeMessage(PREPARE_FRAME);
        removeMessage(START);


        sendMessage(RELEASE);

        boolean interrupted = false;
        while(!mReleased.get()) {
            Logger.d("DebugEffectEditor","EffectNormalPlayer release waiting  player is " +player);
            try {
                notifyWaiters();
                // wait releases this monitor, letting releaseInternal enter its synchronized block
                // and call notifyAll.
                wait(50);
            } catch (InterruptedException e) {
                Logger.d("DebugEffectEditor","EffectNormalPlayer release error  player is " +player);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }


        Logger.d("DebugEffectEditor","EffectNormalPlayer release finish  player is " +player);
    }
    /**
     * Last message on the player thread: runs stopInternal if needed, quits the looper, releases
     * the AudioTrack, EGL surface and context, frame provider, GL renderer, display program and
     * background music, sets the state to INIT and signals releasePlayer. quit lets the current
     * message finish, so the releases below still run on this thread.
     */
    public void releaseInternal() {
        if(!mStopped){
            stopInternal();
        }
        playerThread.quit();
        playerThread = null;
        Logger.d("DebugEffectEditor","EffectNormalPlayer releaseInternal "+this);
        if (hasAudio) {
            if (mAudioTrack != null) {
                mAudioTrack.release();
            }
        }

        if (mEglEnvironment != null) {
            if (mDisplaySurface != null) {
                // The EGL context is detached before its surface and the context itself are
                // destroyed.
                mEglEnvironment.makeNothingCurrent();
                mEglEnvironment.releaseSurface(mDisplaySurface);
                mEglEnvironment.release();
                mDisplaySurface = null;
                mEglEnvironment = null;
            }
        }

        if (hasVideo) {
            if (mFrameProvider != null) {
                mFrameProvider.releaseResources();
                mFrameProvider = null;
            }
            if (mGLRender != null) {
                mGLRender.release();
            }
            if (mDisplayProgram != null) {
                mDisplayProgram.release();
                mDisplayProgram = null;
            }
        }

        if (hasBgMusic && bgMusicDecoder != null) {
            bgMusicDecoder.release();
            bgMusicDecoder = null;
        }

        Logger.d("DebugEffectEditor","EffectNormalPlayer releaseInternal set playState INIT");
        mPlayState = State.INIT;


        Logger.d("DebugEffectEditor","EffectNormalPlayer releaseInternal finish "+this);
        synchronized (this) {
            // From here on the message helpers do nothing.
            mReleased.set(true);
            notifyAll();
        }
    }



    /**
     * Payload of SEEK; the value is in milliseconds, as seekTo stores its argument here unchanged.
     */
    protected class SeekMessage{
        public long positionUs;
    }


    /**
     * IClock for the effect pipeline: time() returns the value captured by the last update(),
     * which is mVideoTimestamp in milliseconds, so effects follow the pts of the last synced
     * frame; init, adjust, pause and resume do nothing.
     */
    private class AudioClock implements IClock{

        private long currpts = 0;

        @Override
        public void init() {

        }

        @Override
        public void adjust(long delta) {

        }

        @Override
        public void update() {
            Logger.d("DebugEffectEditor","IAudioPtsProvider update()");
            currpts = mVideoTimestamp/1000;
        }

        @Override
        public long time() {
            Logger.d("DebugEffectEditor","IAudioPtsProvider time currpts:"+currpts);
            return currpts;
        }

        @Override
        public void pause() {

        }

        @Override
        public void resume() {

        }
    }

    /**
     * Can be called from any thread: the effect and the pts of the last drawn frame are packed
     * into an EffectRequest and handled by renderEffectFrame on the player thread.
     */
    public void queueEffect(EffectConfig effect) {
        EffectRequest request = new EffectRequest();
        request.effect = effect;
        request.pts = mLastVideoPts;
        sendMessageWithObj(SEEK_PREVIEW,request);
    }

    public void setExtraConfigPath(String extraConfigPath) {
        this.extraConfigPath = extraConfigPath;
    }

    protected class EffectRequest{
        public EffectConfig effect;
        public long pts;
    }



/////////////////////////////////////////////////audio/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private DecodeListener audioDecodeListener = new DecodeListener() {
        // Background-music positions are made relative to bgMusicStartTime in milliseconds, e.g. a
        // buffer at 3000000 us with start 2000 gives 1000000 us.
        @Override
        public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            updateAudioPts(bufferInfo.presentationTimeUs - bgMusicStartTime * 1000);
        }

        @Override
        public void onAudioFormatChanged(MediaFormat format) {

        }

        @Override
        public void onDecodeFinished(boolean success) {

        }
    };

    /**
     * Callbacks of the MediaCodec audio decoder: onBufferDecoded feeds the AudioTrack and advances
     * the clock, and onDecodeFinished marks the audio done and posts FINISHING.
     */
    private EffectAudioDecoder.DecoderCallback listener = new EffectAudioDecoder.DecoderCallback() {
        @Override
        public void onDecodeFinished(boolean success) {
            Logger.d(TAG, "音频解码结束");
            mAudioFinished = true;
            sendMessage(FINISHING);

        }

        @Override
        public void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            // Restricting the buffer to offset..offset+size makes get copy exactly the decoded
            // bytes; the chunk array is reused while the buffer size repeats.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);

            if (mAudioChunk == null || mAudioChunk.length != bufferInfo.size) {
                mAudioChunk = new byte[bufferInfo.size];
            }
            buffer.get(mAudioChunk);

            Log.d("DebugEffectEditor", "DebugVASync onAudioDecode mAudioChunk is " + bufferInfo.presentationTimeUs);

            writePcm(mAudioChunk,bufferInfo);
            // Once the written-audio clock reaches audioEndTime, decoding pauses and playback
            // finishes even if the file goes on.
            if(mCurrentTimeUs >= audioEndTime*1000){
                mAudioDecoder.pause();
                mAudioFinished =true;
                sendMessage(FINISHING);
            }
        }

        // Rebuilds the AudioTrack and SoundTouch for the new sample rate and channel count and
        // starts the new track at once; SoundTouch gets the current tempo.
        @Override
        public void onFormatChanged(MediaFormat newFormat) {

            mSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if(mAudioTrack!=null){
                try {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                } catch (Exception e) {
                    Log.e(TAG, "error:" + Log.getStackTraceString(e));
                }
            }

            createAudioTrack();
            if (mAudioTrack != null ) {
                try{
                    mAudioTrack.play();
                }catch (Exception e){
                    Log.e(TAG, "error:" + Log.getStackTraceString(e));
                }
            }

            if (filterChain != null) {
                filterChain.resumeAll();
            }

            // 处理 SoundTouch
            if(soundTouch!=null){
                soundTouch.clear();
                soundTouch.release();
            }

            createSoundTouch();

            if (soundTouch != null) {
                soundTouch.init();
                soundTouch.setTempo(tempo);
            }
        }
    };

    private byte[] mAudioChunk;
    /**
     * Audio clock in microseconds: pts of the audio written to the AudioTrack, advanced by
     * writePcm and set directly by seeks and resets; read under ptsLock by getCurrentPts.
     */
    private long mCurrentTimeUs = 0;

    /**
     * Reused output array for SoundTouch, sized mAudioTrackMinBuffer on first use.
     */
    byte[] soundTouchArray;


    /**
     * Writes one decoded buffer and advances the clock. With pitch, rate and tempo all 1 the bytes
     * go straight to the track in pieces of at most mAudioTrackMinBuffer, e.g. 8192 bytes with a
     * 3528-byte minimum become 3528, 3528 and 1136. Otherwise they pass through SoundTouch and
     * whatever it returns is drained in array-sized pieces.
     */
    private void writePcm(byte[] audioData,MediaCodec.BufferInfo bufferInfo) {
        if (pitch == 1 && rate == 1 && tempo == 1) {
            // 普通模式
            int offset = 0;
            int leftSize = audioData.length;
            do {
                int currentSize;
                if (leftSize <= mAudioTrackMinBuffer) {
                    Logger.d("DebugEffectEditor","DebugVASync writePcmToAudioTrack  currentSize = leftSize is"+leftSize);
                    currentSize = leftSize;
                } else {
                    currentSize = mAudioTrackMinBuffer;
                    Logger.d("DebugEffectEditor","DebugVASync writePcmToAudioTrack  currentSize = mAudioTrackMinBuffer is"+mAudioTrackMinBuffer);
                }

                // A stopped track is skipped but the offsets still advance, so the loop ends and
                // the clock does not move for dropped audio.
                if (mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    mAudioTrack.write(audioData, offset, currentSize);
                    Logger.d("DebugEffectEditor","DebugVASync writePcmToAudioTrack  write audioData.length:"+audioData.length);
                    synchronized (ptsLock) {
                        mAudioTrackWrited += currentSize;
                        // After each piece the clock moves by its duration and, if still behind
                        // the buffer's pts, jumps to that pts, so gaps in the stream also move the
                        // clock forward.
                        long currentTimeUs = mCurrentTimeUs + pcmSizeToDurationUs(currentSize);
                        updateCurrentPts(currentTimeUs);
                        if(mCurrentTimeUs < bufferInfo.presentationTimeUs){
                            updateCurrentPts(bufferInfo.presentationTimeUs);

                            Logger.d("DebugEffectEditor","DebugVASync writePcmToAudioTrack  mCurrentTimeUs < bi.presentationTimeUs mCurrentTimeUs = bi.presentationTimeUs is"+mCurrentTimeUs);
                        }
                        Logger.d("DebugEffectEditor","DebugVASync writePcmToAudioTrack  set mCurrentTimeUs :"+mCurrentTimeUs+" pcmBufferSizeToDurationUs:  "+pcmSizeToDurationUs(currentSize));

                    }
                }
                offset += currentSize;
                leftSize -= currentSize;
            } while (leftSize > 0);
        } else {
            // The SoundTouch path does not jump to the buffer pts; the clock moves only by the
            // tempo-scaled duration of the output.
            if (soundTouch != null) {
                soundTouch.putSamples(audioData);
            }
            if (soundTouchArray == null) {
                soundTouchArray = new byte[mAudioTrackMinBuffer];
            }
            if (soundTouch != null) {
                int len = soundTouch.receiveSamples(soundTouchArray);
                while (len > 0) {
                    if (mAudioTrack != null) {
                        mAudioTrack.write(soundTouchArray, 0, len);
                        synchronized (ptsLock) {
                            mAudioTrackWrited += len;
                            long currentTimeUs = mCurrentTimeUs + pcmSizeToDurationUs(len);
                            updateCurrentPts(currentTimeUs);
                        }
                    }

                    len = soundTouch.receiveSamples(soundTouchArray);
                }

            }
        }
    }



    /**
     * Applied to the background-music player when prepareInternal creates it, and at once by
     * setBgMusicVolume.
     */
    private float bgMusicVolume = 1.0f;
    private float audioClipVolume = 1.0f;

    /**
     * Applied to every AudioTrack that createAudioTrack builds, so it carries over the rebuild in
     * onFormatChanged.
     */
    private float audioVolume =1.0f;

    public void setAudioVolume(float volume){
        audioVolume = volume;
        if(mAudioTrack!=null){
            try{
                mAudioTrack.setStereoVolume(volume, volume);
            }catch (Exception e){
                Logger.e(TAG, "error:" + Log.getStackTraceString(e));
            }
        }

    }

    public void setBgMusicVolume(float volume){
        bgMusicVolume =volume;
        if(bgMusicDecoder!=null){
            try{
                bgMusicDecoder.setVolume(volume);
            }catch (Exception e){
                Logger.e(TAG, "error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Pauses only the background music; the state and the other audio are unchanged.
     */
    public void pauseBgMusic(){
        if(hasBgMusic && bgMusicDecoder!=null){
            bgMusicDecoder.pause();
        }
    }

    public void setAudioEndTime(long time) {
        audioEndTime = time;
    }

    /**
     * A null path disables background music and releases its player at once, so getCurrentPts
     * falls back to the AudioTrack clock. Otherwise it stores the path and range, and
     * prepareInternal opens that path as its audio source.
     */
    public void setBgMusic(String musicPath, long startTime, long endTime) {


        Logger.d(TAG, "setBgMusic bg music");
        if(musicPath!=null){
            hasBgMusic = true;
            this.bgMusicPath = musicPath;
            this.bgMusicStartTime = startTime;
            this.bgMusicEndTime = endTime;
        }else{
            hasBgMusic = false;
            this.bgMusicPath = null;
            if(bgMusicDecoder!=null){
                bgMusicDecoder.release();
                bgMusicDecoder = null;
            }
        }

    }

    private SoundTouch soundTouch = null;

    private float tempo = 1.0f;
    private float pitch = 1.0f;
    private float rate = 1.0f;

    /**
     * Builds a 16-bit streaming AudioTrack: stereo output for two channels and mono for any other
     * count. If getMinBufferSize reports an error the buffer falls back to about 100 ms of audio,
     * e.g. 44100 Hz stereo gives 44100*2*2*100/1000 = 17640 bytes.
     */
    private void createAudioTrack() {
        int channelOut = AudioFormat.CHANNEL_OUT_MONO;
        // 有一些是单次话音频,单声道单独处理
        if (mChannelCount != 1) {
            if (mChannelCount == 2) {
                channelOut = AudioFormat.CHANNEL_OUT_STEREO;
            }
        } else {
            channelOut = AudioFormat.CHANNEL_OUT_MONO;
        }
        mAudioTrackMinBuffer = AudioTrack.getMinBufferSize(mSampleRate, channelOut, AudioFormat.ENCODING_PCM_16BIT);
        if (mAudioTrackMinBuffer <= 0) {
            // 这里大概设置成100ms
            mAudioTrackMinBuffer = mSampleRate * mChannelCount * 2 * 100 / 1000;
        }


        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelOut, AudioFormat.ENCODING_PCM_16BIT,
                mAudioTrackMinBuffer, AudioTrack.MODE_STREAM);
        mAudioTrack.setStereoVolume(audioVolume, audioVolume);
    }

    /**
     * Built from the current channel count and sample rate and the current tempo, pitch and rate.
     */
    private void createSoundTouch() {
        soundTouch = new SoundTouch(0, mChannelCount, mSampleRate, 2, tempo, pitch);
        soundTouch.setRate(rate);
    }

    /**
     * Bytes written to the AudioTrack since the last reset, compared with the playback head in
     * getAudioTrackLatencyUs; zeroed on flush, seek, finish and restart.
     */
    private volatile int mAudioTrackWrited = 0;


    /**
     * pcm数据大小转微妙
     * @param size pcm data size
     */
    private long pcmSizeToDurationUs(long size) {
        // Bytes become frames by dividing by 2 bytes per sample times channels, then microseconds
        // at mSampleRate scaled by tempo; e.g. 4096 bytes of stereo at 44100 Hz is 1024 frames,
        // 1024*1000000/44100 = 23219 us. The frame count is integer-divided first, so a partial
        // frame counts as nothing.
        return (long) ((size / (2 * mChannelCount) * 1000000L * tempo) / mSampleRate);
    }

    /**
     * 已写入但尚未播放的音频时长
     */
    private long getAudioTrackLatencyUs() {
        // Bytes still queued in the track: bytes written minus the playback head converted from
        // frames to bytes; e.g. 20000 written with a head of 4000 stereo frames leaves 4000 bytes,
        // about 22675 us at 44100 Hz.
        return pcmSizeToDurationUs(mAudioTrackWrited - mAudioTrack.getPlaybackHeadPosition() * 2 * mChannelCount);
    }


    /**
     * Paces a frame against the audio clock, with latency = frame pts minus getCurrentPts. A late
     * frame is drawn at once, as is one up to 10 ms early; otherwise the thread waits the gap in
     * milliseconds, e.g. a frame at 1050000 us with audio at 1000000 us waits 50 ms. The frame pts
     * is also stored for AudioClock.
     */
    private void processVideoSync(TextureProvider.Frame frame) {
        Logger.d("DebugEffectEditor", "processVideoSyn video pts is " + frame.ptsUs);

        final long currentAudioPtsSmallUs = getCurrentPts();

        updateElapsed();
        Logger.d("DebugEffectEditor", "processVideoSyn mCurrentTimeUs : " + mCurrentTimeUs);

        // 0 or -1 means unset, so the first synced frame after a reset fills it.
        if (mFirstVideoPts <= 0) {
            mFirstVideoPts = frame.ptsUs;
        }

        final long currentVideoPtsSmallUs = frame.ptsUs;
        Logger.d(TAG, currentAudioPtsSmallUs + " " + currentVideoPtsSmallUs + " "+ currentAudioPtsSmallUs +  " " + mRenderStartTime +" " +mFirstVideoPts);

        mVideoTimestamp = currentVideoPtsSmallUs;
        final long latency = currentVideoPtsSmallUs - currentAudioPtsSmallUs;

        Logger.d("DebugEffectEditor", "processVideoSyn currentVideoPtsSmallUs: " + currentVideoPtsSmallUs + " currentAudioPtsSmallUs: " + currentAudioPtsSmallUs + " latency: " + latency);

        // 如果小于0，说明视频慢了，还得赶画面
        if (latency < 0) {
            return;
        }
        long videoTimeThreshold = 10000;
        // 视频快了要等画面了
        if (latency > videoTimeThreshold) {
            Logger.d("DebugEffectEditor", "processVideoSyn videoWait " + latency);
            waitVideo(latency / 1000);
        }
    }


    /**
     * 让视频等一等，直到某个时间点
     */
    private void waitVideo(long time) {
        // Timed wait in milliseconds; notifyWaiters ends it early and an interrupt only logs, so
        // the frame is drawn either way. processVideoSync passes at least 10 here, while 0 would
        // wait without limit.
        synchronized (timeLock) {
            try {
                timeLock.wait(time);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private void notifyWaiters() {
        synchronized (timeLock) {
            timeLock.notifyAll();
        }
    }


    private boolean mVideoFinished = false;
    private boolean mAudioFinished = false;


    /**
     * FINISHING is posted only when audio has also finished; otherwise the audio-side callbacks
     * post it when the audio ends.
     */
    public void onVideoDecodeFinished(boolean success) {
        Logger.d(TAG, "视频解码结束");
        mVideoFinished = true;

        if(mVideoFinished && mAudioFinished){
           sendMessage(FINISHING);
        }

    }

    /**
     * Handles FINISHING on the player thread: pauses and flushes all audio, loops the provider,
     * moves to FINISH and resets the clock counters and both finished flags so the next run starts
     * clean, then posts finishListener.onStart to the main looper.
     */
    private void onFinished() {
        Logger.d("DebugEffectEditor","onFinished call this is "+this);
        mOnFinishing =true;
        if (mAudioDecoder != null) {
            mAudioDecoder.pause();
            mAudioFinished = true;
        }

        if (mAudioTrack != null &&  mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                mAudioTrack.pause();
                mAudioTrack.flush();
            } catch (IllegalStateException e) {
                Logger.d("DebugEffectEditor","mAudioTrack.pause exception:" + e.getMessage());
            }
        }

        if (filterChain != null) {
            filterChain.pauseAll();
        }

        if (mFrameProvider != null) {
            mFrameProvider.enableLoop();
            mVideoFinished = true;
        }

        if(bgMusicDecoder!=null){
            bgMusicDecoder.pause();
        }

        Logger.d("DebugEffectEditor", "onFinished set playState FINISH");
        mPlayState = State.FINISH;
        mFirstVideoPts = -1;
        mAudioTrackWrited = 0;
        mRenderStartTime = -1;
        mStartNano = 0;
        mVideoFinished = false;
        mAudioFinished = false;

        if(finishListener!=null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishListener.onStart();
                }
            });

        }
        mOnFinishing = false;
        Logger.d("DebugEffectEditor","onFinished finish");
    }


    /**
     * Always stores the clock; outside PLAY that is all. While playing it also seeks filterChain
     * in milliseconds, but only when the clock has moved at least 100 ms since the last filter
     * seek, e.g. after 1000000 us, 1050000 is skipped and 1100000 seeks to 1100.
     */
    private void updateCurrentPts(long pts) {
        TimeStatLogger.getInstance().begin("updateCurrentPts");
        Logger.d("DebugEffectEditor", "updateCurrentPts  :"+pts+"player is "+player);
        mCurrentTimeUs = pts;
        if (mPlayState == State.INIT || mPlayState == State.PAUSE || mPlayState == State.FINISH || mPlayState == State.PREPARE) {
            return;
        }


        if(lastUpdatedPtsUs!=-1 && Math.abs(pts - lastUpdatedPtsUs ) < 100*1000){
            return;
        }
        lastUpdatedPtsUs = pts;
        filterChain.seekAll((long) (pts / 1000.0));
        TimeStatLogger.getInstance().logElapsed("updateCurrentPts");
    }

    private long lastUpdatedPtsUs =-1;

    /**
     * 更新 elapsed
     */
    private void updateElapsed() {
        // mStartNano holds microseconds (nanoTime / 1000); 0 means unset, and the first call after
        // a reset makes now the start point.
        if (mStartNano == 0) {
            mStartNano = System.nanoTime() / 1000;
        }
        mElapsedUs = System.nanoTime() / 1000 - mStartNano;
    }

    private long mElapsedUs = 0;
    private long mAudioPtsUs;
    private long mStartNano = 0;


    /**
     * Posting helpers: after release they drop the call, since the handler's looper has quit.
     * sendMessage is synchronized on the instance, which releasePlayer holds except while it
     * waits.
     */
    private synchronized void sendMessage(int message) {
        if(mReleased.get()){
            return;
        }
        Logger.d("DebugEffectEditor", "sendMsg  :"+message+"player is "+player);
        Message msg = playerHandler.obtainMessage(message);
        playerHandler.sendMessage(msg);
    }

    private void sendMessageWithObj(int message,Object obj) {
        if(mReleased.get()){
            return;
        }
        Logger.d("DebugEffectEditor", "sendMsg  :"+message+"player is "+player);
        Message msg = playerHandler.obtainMessage(message);
        msg.obj = obj;
        playerHandler.sendMessage(msg);
    }

    private void removeMessage(int message) {
        if(mReleased.get()){
            return;
        }
        Logger.d("DebugEffectEditor", "removeMsg  :"+message+"player is "+player);
        playerHandler.removeMessages(message);
    }

    /**
     * Records the background-music position and seeks filterChain to it in milliseconds on every
     * decoded buffer, without the 100 ms step that updateCurrentPts applies.
     */
    private void updateAudioPts(long pts) {
        TimeStatLogger.getInstance().begin("updateAudioPts");
        mAudioPtsUs = pts;
        if (filterChain != null) {
            filterChain.seekAll((long) (pts / 1000.0));
        }
        TimeStatLogger.getInstance().logElapsed("updateAudioPts");
    }



    /**
     * Any exception from File counts as the file not existing.
     */
    private boolean fileExists(String filePath) {
        try {
            File file = new File(filePath);
            return !file.exists() ? false : true;
        } catch (Exception e) {
            return false;
        }
    }




    /**
     * RENDER_MODE uses VideoDecoder, DECODE_MODE a VideoTextureProvider on decodeSurface and
     * FALCONDECODE_MODE a PngTextureProvider; onFrameProvided draws to the display surface only in
     * RENDER_MODE and FALCONDECODE_MODE.
     */
    enum PlayMode {DECODE_MODE, RENDER_MODE, FALCONDECODE_MODE}



    /**
     * Target of the crop pass, created at the renderer size on the first drawn frame and dropped
     * on stop.
     */
    private DoubleFrameBuffer offscreenBuffer;


    private TextureProgram mDisplayProgram;


    /**
     * Pts of the last frame passed through processVideoSync, read by AudioClock.update; frames
     * drawn outside PLAY do not change it.
     */
    private long mVideoTimestamp;

    /**
     * Provider callback when a frame becomes available: clears seeking and calls
     * seekFinishListener directly rather than through the main looper.
     */
    private TextureProvider.ReadyListener frameSeekListener = new TextureProvider.ReadyListener() {
        @Override
        public void onFrameAvailable() {
            // 通知首帧可用
            seeking =false;
            Logger.d("DebugEffectEditor","OnSeekFinishListener callback set isSeeking "+seeking);
            if(seekFinishListener!=null){
                seekFinishListener.onFinish();
                Logger.d("DebugEffectEditor","OnSeekFinishListener callback "+this);
            }
        }
    };

    /**
     * Draws one frame. While playing with a seekable provider it first waits on the audio clock,
     * then draws the texture through FrameDrawer, runs the effect pipeline at the frame pts in
     * milliseconds, optionally crops into the offscreen buffer, scales centre-inside to the render
     * size, flips vertically and swaps the EGL surface. The frame is handed back to the provider
     * at the end in every mode. Must run on the player thread, where the EGL context is current.
     */
    public void onFrameProvided(TextureProvider.Frame textureFrame) {
        seeking =false;
        Logger.d("DebugEffectEditor","DebugVASync onFrameProvide textureFrame pts is "+textureFrame.ptsUs);
        Logger.d("DebugEffectEditor","onFrameProvide check processVideoSyn  mPlayState is "+mPlayState);
        if(mPlayState == State.PLAY){
            if(mFrameProvider.isSeekable()){
                processVideoSync(textureFrame);
            }
        }
        if (playMode == PlayMode.RENDER_MODE || playMode == PlayMode.FALCONDECODE_MODE) {
            float[] transformMatrix = mFrameProvider.getTransformMatrix();
            Logger.d("DebugEffectEditor", "makeCurrentSurface player: "+player );

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


            mGLRender.setTextureId(textureFrame.textureId);
            mGLRender.setTransformMatrix(transformMatrix);
            // Recorded before drawing so queueEffect targets the frame being shown.
            mLastVideoPts = textureFrame.ptsUs;
            int externalTextureId = mGLRender.drawFrame();

            long timeStart = System.currentTimeMillis();
            if (mEffectRender != null) {
                externalTextureId = mEffectRender.process(mGLRender.getWidth(), mGLRender.getHeight(), externalTextureId, textureFrame.ptsUs / 1000);
            }
            Logger.d("DebugEffectEditor", "cost time = " + (System.currentTimeMillis() - timeStart));

            int sourceWidth = mGLRender.getWidth();
            int sourceHeight = mGLRender.getHeight();

            if (mDisplayProgram == null) {
                mDisplayProgram = new PreviewFilter();
                mDisplayProgram.initProgram();
            }

            if (offscreenBuffer == null) {
                offscreenBuffer = new DoubleFrameBuffer(mGLRender.getWidth(), mGLRender.getHeight(), false);
            }
            // Cropping replaces the source size with the crop size, so the centre-inside fit below
            // uses the cropped aspect ratio.
            if (hasCropRect) {
                float[] matrix = GlMatrix2.getIdentityMatrix();

                GlMatrix2.cropMatrix(matrix, mGLRender.getWidth(), mGLRender.getHeight(), cropLeft, cropTop, cropWidth, cropHeight);

                externalTextureId = mDisplayProgram.renderWithFilter(true, offscreenBuffer, externalTextureId, matrix);
                sourceWidth = cropWidth;
                sourceHeight = cropHeight;
            }

            GLES20.glClearColor(0,  0,  0, 1.0f);
            float[] textureMatrix = GlMatrix2.getIdentityMatrix();

            Logger.d("DebugEffectEditor", "onFrameProvide TYPE_CENTERINSIDE operation tempWidth : " + sourceWidth + " tempHeight: " + sourceHeight + " mRenderWidth " + renderWidth + " mRenderHeight " + renderHeight);
            GlMatrix2.scaleMatrix(textureMatrix, GlMatrix2.CENTER_INSIDE, sourceWidth, sourceHeight, renderWidth, renderHeight);
            GlMatrix2.flip(textureMatrix, false, true);
            mDisplayProgram.draw(renderWidth, renderHeight, externalTextureId, textureMatrix);
            Logger.d("DebugEffectEditor", "onFrameProvide true draw pts is "+textureFrame.ptsUs+" textureid is "+textureFrame.textureId);

            mEglEnvironment.setPresentationTime(mDisplaySurface, System.currentTimeMillis() * 1000);

            mEglEnvironment.swapBuffers(mDisplaySurface);

        }
        Logger.d("DebugEffectEditor","onFrameProvide releaseTextureFrame ");
        mFrameProvider.onFrameReleased(textureFrame);
        Logger.d("DebugEffectEditor","onFrameProvide unlock");
    }

}
