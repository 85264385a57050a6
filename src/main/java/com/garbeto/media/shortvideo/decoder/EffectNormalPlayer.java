/*
 * Plays one media file with effects: video frames are drawn through OpenGL ES and an effect
 * pipeline onto a window surface, or handed to a decode surface. Decoded audio is written to an
 * AudioTrack, through SoundTouch when speed, pitch or tempo differ from 1. An optional background
 * music track plays in a loop. Public calls post numbered messages to one handler thread, which
 * runs prepare, first-frame, start, seek, pause, stop, release and finish in the order posted.
 * Each frame waits until a playback clock reaches its pts; that clock is the music position if
 * music is set, else the written-audio position minus unplayed audio, else system time.
 * setDataSource and a surface must be set before start(), which prepares and shows the first
 * frame; resume() begins playback.
 */
package com.garbeto.media.shortvideo.decoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.device.DeviceBlacklist;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.gl.GlMatrix2;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.SurfaceRenderer;
import com.garbeto.media.gl.program.GlTextureProgramHolder;
import com.garbeto.media.gl.TextureProgram;
import com.garbeto.media.gles.DebugFlags;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.param.VolumeParam;
import com.garbeto.media.param.filter.FilterParam;
import com.garbeto.media.render.DoubleFrameBuffer;
import com.garbeto.media.shortvideo.PtsProvider;
import com.garbeto.media.shortvideo.audio.AudioSpeedPlayer;
import com.garbeto.media.shortvideo.audio.AudioVolume;
import com.garbeto.media.shortvideo.audio.BaseAudioFilter;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.SoundTouch;
import com.garbeto.media.shortvideo.effect.EffectConfig;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectController;
import com.garbeto.media.shortvideo.effect.EffectListener;
import com.garbeto.media.utils.ConfigManager;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.TimeStatLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The filterChain used throughout comes from BaseAudioFilter; its filters are paused, resumed,
 * released and seeked in step with playback here.
 */
@TargetApi(18)
public class EffectNormalPlayer extends BaseAudioFilter implements PlayerEvents {
    private static final boolean assertionsOff;
    /**
     * Reused for each decoded audio buffer and reallocated only when a buffer's size differs from
     * the last one.
     */
    private byte[] pcmBuffer;
    private boolean hasVideo;
    private boolean hasAudio;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set by createAudioTrack; it is both the largest chunk passed to one AudioTrack write and the
     * size of the SoundTouch output buffer.
     */
    private int audioBufferSize;
    private Bitmap coverBitmap;
    /**
     * Allocated once, at the audioBufferSize current on first use, when audio first goes through
     * SoundTouch.
     */
    private byte[] soundTouchBuffer;
    /**
     * Taken from the first frame synced after a reset; seek and finish put it back to -1 so the
     * next synced frame sets it again.
     */
    private long firstFrameUs;
    /**
     * Seek target in microseconds stored while seeking is not yet possible; showFirstFrame applies
     * it and clears it under this object's monitor.
     */
    private long pendingSeekUs;
    private PlayerEvents.OnErrorListener errorListener;
    private PlayerEvents.OnCompleteListener completeListener;
    private PlayerEvents.OnStartListener startListener;
    private PlayerEvents.OnFinishListener finishListener;
    private PlayerEvents.OnStopListener stopListener;
    private PlayerEvents.OnSeekCompleteListener seekCompleteListener;
    /**
     * Shader program created on the first frame drawn in render mode and used for the crop pass
     * and the final draw to the view.
     */
    private TextureProgram videoFilter;
    /**
     * Framebuffer the crop pass renders into, created at video size on the first drawn frame and
     * dropped by stopInternal so it is rebuilt later.
     */
    private DoubleFrameBuffer overlayTexture;
    private boolean cropEnabled;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private boolean hasBgMusic;
    private String bgMusicPath;
    /**
     * Start and end of the music span in milliseconds within the music file; an end not after the
     * start means the music is not wrapped.
     */
    private long bgMusicStartMs;
    private long bgMusicEndMs;
    private AudioSpeedPlayer bgMusicPlayer;
    /**
     * Buffers are swapped to the window only while this is true; frames are still drawn and
     * released when it is false.
     */
    private boolean surfaceReady;
    private HandlerThread handlerThread;
    protected Surface surface;
    protected Surface decodeSurface;
    private Handler handler;
    private TextureProvider videoRenderer;
    private EglContextManager eglCore;
    private EGLSurface eglSurface;
    /**
     * Draws the provider's texture with its transform matrix into a texture of video size, which
     * is the input of the effect pipeline.
     */
    private FrameDrawer offscreenTarget;
    private SurfaceRenderer outputRenderer;
    private AudioTrack audioTrack;
    private EffectAudioDecoder audioDecoder;
    private String dataSource;
    private PlayerEvents selfRef = this;
    /**
     * In DECODE_MODE drawFrame does no GL work and only releases frames back to the provider.
     */
    PlaybackMode playMode = PlaybackMode.RENDER_MODE;
    /**
     * Monitor for the timed frame wait in waitMs; wakeUp notifies it so stop and release cut a
     * wait short.
     */
    private final Object seekLock = new Object();
    /**
     * Guards updates of currentPtsUs and writtenBytes against clock reads from other threads.
     */
    private final Object ptsLock = new Object();
    boolean useCustomRenderer = false;
    private PlayerEvents.State state = PlayerEvents.State.INIT;
    private int errorCode = 0;
    /**
     * Set at the end of releaseInternal; from then on sendMessage and removeMessages do nothing.
     */
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Lets releaseInternal skip stopInternal when a stop already ran.
     */
    private boolean stopped = false;
    /**
     * While true getCurrentPosMs reports seekPosMs; a drawn frame or a ready frame from the
     * provider clears it.
     */
    private boolean seeking = false;
    private long seekPosMs = 0L;
    /**
     * Playback position in microseconds at the last seek, or at the last pause while music plays;
     * the music clock counts from it.
     */
    private long seekPtsUs = 0L;
    // set when there is no audio track, so the system clock drives playback
    private boolean useSystemClock = false;
    /**
     * Clock value read in the last syncFrame; getCurrentPosMs reports it when the system clock
     * drives playback.
     */
    private long lastClockPtsUs = 0L;
    /**
     * Frames within 10 ms of the clock either way are drawn without waiting.
     */
    private int syncThresholdMs = 10;
    /**
     * Any of speed, pitch or tempo other than 1 sends audio through SoundTouch; speed also scales
     * the duration bytesToUs gives.
     */
    private float speed = 1.0F;
    private float pitch = 1.0F;
    private float tempo = 1.0F;
    private SoundTouch soundTouch = null;
    private int sampleRate = 0;
    private int channelCount = 0;
    private long renderElapsedUs = 0L;
    private long renderStartUs = 0L;
    /**
     * Position of the end of the audio written so far, or, under the system clock, the position
     * when the clock was last based.
     */
    private long currentPtsUs = 0L;
    /**
     * Bytes written to the AudioTrack since the last reset; compared with the playback head to
     * find audio still queued.
     */
    private volatile int writtenBytes = 0;
    /**
     * -1 until the first clock read after a reset, which takes the current system time as the
     * base.
     */
    private long systemStartUs = -1L;
    private long lastFrameTimeUs = 0L;
    private boolean pendingSeek = false;
    /**
     * Finish is posted only once both video and audio have ended, or video has ended under the
     * system clock.
     */
    private boolean videoFinished = false;
    private boolean audioFinished = false;
    /**
     * Set by the provider's frame callback; drawFrame syncs to the clock only while it is true,
     * and finishing clears it.
     */
    private boolean frameReady = false;
    private boolean finishing = false;
    /**
     * Copied from the provider in showFirstFrame; until then seekToAsync stores the seek as
     * pending.
     */
    private boolean seekable = false;
    private float bgMusicVolume = 1.0F;
    private float effectVolume = 1.0F;
    private float trackVolume = 1.0F;
    /**
     * Set for the first frame shown so it is drawn and swapped twice.
     */
    private boolean redrawFrame = false;
    private long fpsStartMs = 0L;
    private int frameCount = 0;
    private PlayerPtsProvider ptsProvider = new PlayerPtsProvider();
    /**
     * Music decoding only feeds the music position to updateAudioPts, which seeks the audio
     * filters; format and finish events are ignored.
     */
    private DecodeListener bgMusicDecodeListener = new DecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Music pts is reported as playback time: the position of the last seek or pause plus
            // how far the music has gone from where that position put it. With bgMusicStartMs 5000,
            // no end time, a last position of 0 and a decoded pts of 7000000 us, 2000 ms is reported.
            EffectNormalPlayer.this.updateAudioPts(EffectNormalPlayer.this.seekPtsUs + info.presentationTimeUs
                    - EffectNormalPlayer.this.bgMusicPositionMs(EffectNormalPlayer.this.seekPtsUs / 1000L) * 1000L);
        }

        @Override
        public void onAudioFormatChanged(MediaFormat format) {}

        @Override
        public void onDecodeFinished(boolean finished) {}
    };
    /**
     * Receives decoded audio: each PCM buffer is copied into pcmBuffer and written out, and a
     * format change rebuilds the AudioTrack and SoundTouch.
     */
    private EffectAudioDecoder.DecoderCallback audioDecodeListener = new EffectAudioDecoder.DecoderCallback() {
        @Override
        public void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            ((Buffer) buffer).position(info.offset);
            ((Buffer) buffer).limit(info.offset + info.size);
            if (EffectNormalPlayer.this.pcmBuffer == null || EffectNormalPlayer.this.pcmBuffer.length != info.size) {
                EffectNormalPlayer.this.pcmBuffer = new byte[info.size];
            }
            buffer.get(EffectNormalPlayer.this.pcmBuffer);
            EffectNormalPlayer.this.writeAudio(EffectNormalPlayer.this.pcmBuffer, info);
        }

        @Override
        public void onDecodeFinished(boolean finished) {
            Logger.d("EffectNormalPlayer", "\u97f3\u9891\u89e3\u7801\u7ed3\u675f");
            // Audio has ended; if video ended too, frame syncing stops and message 9 runs
            // onPlayFinished on the handler thread.
            EffectNormalPlayer.this.audioFinished = true;
            if (EffectNormalPlayer.this.videoFinished) {
                EffectNormalPlayer.this.frameReady = false;
                EffectNormalPlayer.this.sendMessage(9);
            }
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            // The new sample rate and channel count size the rebuilt AudioTrack and SoundTouch, so
            // they are read before either is created.
            EffectNormalPlayer.this.sampleRate = format.getInteger("sample-rate");
            EffectNormalPlayer.this.channelCount = format.getInteger("channel-count");
            if (EffectNormalPlayer.this.audioTrack != null) {
                try {
                    EffectNormalPlayer.this.audioTrack.stop();
                    EffectNormalPlayer.this.audioTrack.release();
                } catch (Exception e) {
                    Log.e("EffectNormalPlayer", "error:" + Log.getStackTraceString(e));
                }
            }
            EffectNormalPlayer.this.createAudioTrack();
            if (EffectNormalPlayer.this.audioTrack != null) {
                try {
                    EffectNormalPlayer.this.audioTrack.play();
                } catch (Exception e) {
                    Log.e("EffectNormalPlayer", "error:" + Log.getStackTraceString(e));
                }
            }
            // Filters are resumed because the track they feed was just rebuilt and started.
            if (EffectNormalPlayer.this.filterChain != null) {
                EffectNormalPlayer.this.filterChain.resumeAll();
            }
            // The old SoundTouch is flushed and released, then a new one is built for the new
            // format and given the current speed.
            if (EffectNormalPlayer.this.soundTouch != null) {
                EffectNormalPlayer.this.soundTouch.flush();
                EffectNormalPlayer.this.soundTouch.release();
            }
            EffectNormalPlayer.this.initSoundTouch();
            if (EffectNormalPlayer.this.soundTouch != null) {
                EffectNormalPlayer.this.soundTouch.start();
                EffectNormalPlayer.this.soundTouch.setSpeed(EffectNormalPlayer.this.speed);
            }
        }
    };
    /**
     * When the provider reports a frame available, the seek ends and the seek-complete listener is
     * called directly, not on the main thread.
     */
    private TextureProvider.ReadyListener rendererListener = new TextureProvider.ReadyListener() {
        @Override
        public void onFrameAvailable() {
            EffectNormalPlayer.this.seeking = false;
            if (EffectNormalPlayer.this.seekCompleteListener != null) {
                EffectNormalPlayer.this.seekCompleteListener.onSeekComplete();
            }
        }
    };
    /**
     * -1 until updateCurrentPts first reports; later reports are skipped until the pts moves 100
     * ms from this value.
     */
    private long lastUpdatePts = -1L;
    private EffectController effectPipeline;

    static {
        assertionsOff = true;
    }

    public EffectNormalPlayer(Context context) {
        // The handler thread starts at construction, so calls can post messages before prepare.
        effectPipeline = new EffectController(context);
        initHandler();
    }

    private void initHandler() {
        if (handlerThread == null) {
            // One handler thread per player, made once; releaseInternal quits it and sets the
            // field to null.
            handlerThread = new HandlerThread("EffectNormalPlayer:Handler", -16);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Every message runs on this thread in the order posted; message 1 re-posts
                    // itself from renderNextFrame while playing, which forms the render loop.
                    switch (message.what) {
                        case 1:
                            EffectNormalPlayer.this.renderNextFrame();
                            break;
                        case 2:
                            EffectNormalPlayer.this.prepareInternal();
                            break;
                        case 3:
                            EffectNormalPlayer.this.showFirstFrame();
                            break;
                        case 4:
                            EffectNormalPlayer.this.startInternal();
                            break;
                        case 5:
                            EffectNormalPlayer.this.seekInternal(((SeekRequest) message.obj).positionMs);
                            break;
                        case 6:
                            EffectNormalPlayer.this.pauseInternal();
                            break;
                        case 7:
                            EffectNormalPlayer.this.stopInternal();
                            break;
                        case 8:
                            EffectNormalPlayer.this.releaseInternal();
                            break;
                        case 9:
                            EffectNormalPlayer.this.onPlayFinished();
                            break;
                        case 10:
                            EffectNormalPlayer.this.setEffect(((EffectRequest) message.obj).effect, ((EffectRequest) message.obj).timeUs);
                            break;
                        case 11:
                            EffectNormalPlayer.this.clearEffect();
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * One step of the render loop: draws the next frame if the provider is prepared, then either
     * reports end of video or, while playing, posts the next step. In render mode with no EGL
     * surface it returns without re-posting, which ends the loop.
     */
    private void renderNextFrame() {
        if (playMode == PlaybackMode.RENDER_MODE && eglSurface == null) {
            return;
        }
        if (videoRenderer.isPrepared()) {
            TextureProvider.Frame frame;
            if (playMode == PlaybackMode.RENDER_MODE) {
                frame = videoRenderer.getFrame(true);
            } else {
                frame = videoRenderer.getFrame(false);
            }
            if (frame != null) {
                drawFrame(frame);
            }
        }
        // End of stream is checked even when no frame was drawn; a pause stops the loop because
        // pause removes queued message 1 and sets PAUSE before the next step.
        if (videoRenderer.isEndOfStream() && state != PlayerEvents.State.FINISH) {
            onVideoFinished(false);
        } else if (state == PlayerEvents.State.PLAY) {
            sendMessage(1);
        }
    }

    /**
     * Clock for PlayerPtsProvider: the music player's relative pts when music is set, else the
     * written-audio position minus queued audio plus the system time of the first read. With
     * currentPtsUs 2,000,000, 100,000 us still queued and a base S, it returns 1,900,000 + S.
     */
    public long getAbsolutePts() {
        synchronized (ptsLock) {
            if (hasBgMusic && bgMusicPlayer != null) {
                return bgMusicPlayer.getRelativePts();
            }
            if (systemStartUs == -1L) {
                systemStartUs = System.nanoTime() / 1000L;
            }
            long pts = currentPtsUs;
            // Queued but unplayed audio only counts while the track plays.
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                long pendingUs = getPendingAudioUs();
                if (pendingUs > 0L) {
                    pts -= pendingUs;
                }
            }
            return pts + systemStartUs;
        }
    }

    /**
     * Playback position in microseconds. With music it is seekPtsUs plus the music player's
     * relative pts, so 3,000,000 plus 500,000 gives 3,500,000. Under the system clock, a position
     * of 1,000,000 based 250 ms ago gives 1,250,000. Otherwise it is the end of written audio
     * minus audio still queued in a playing track.
     */
    public long getCurrentPts() {
        synchronized (ptsLock) {
            if (hasBgMusic && bgMusicPlayer != null) {
                return seekPtsUs + bgMusicPlayer.getRelativePts();
            }
            if (useSystemClock) {
                // With no audio track the clock is the position plus the system time elapsed since
                // playback began or resumed.
                if (systemStartUs == -1L) {
                    systemStartUs = System.nanoTime() / 1000L;
                }
                return currentPtsUs + System.nanoTime() / 1000L - systemStartUs;
            }
            long pts = currentPtsUs;
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                long pendingUs = getPendingAudioUs();
                if (pendingUs > 0L) {
                    pts -= pendingUs;
                }
            }
            return pts;
        }
    }

    /**
     * Stores the error listener, which prepare hands to the provider and posts to the main thread
     * with errorCode when prepare fails.
     */
    public void setRenderListener(PlayerEvents.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Stores the listener resetPlayback posts to the main thread after playback timing goes back
     * to zero.
     */
    public void setResetListener(PlayerEvents.OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * Stores the listener onPlayFinished posts to the main thread when playback ends.
     */
    public void setCompleteListener(PlayerEvents.OnStartListener startListener) {
        this.startListener = startListener;
    }

    public void setFinishListener(PlayerEvents.OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Called from rendererListener on whichever thread the provider reports from, not posted to
     * the main thread.
     */
    public void setOnSeekCompleteListener(PlayerEvents.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    /**
     * Does nothing: this player reports no change of player.
     */
    public void setPlayerChangeListener(PlayerEvents.OnPlayerChangeListener playerChangeListener) {
    }

    /**
     * Effects by time, looked up for each drawn frame.
     */
    public void setEffect(EffectConfig2 timeline) {
        effectPipeline.setTimeline(timeline);
    }

    /**
     * Only stops buffer swaps; frames are still drawn and released.
     */
    public void clearSurface() {
        surfaceReady = false;
    }

    /**
     * Read through getRenderSurface at prepare; the EGL window surface is made only when none
     * exists, so a later surface does not replace it.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        surfaceReady = true;
    }

    /**
     * The view size scales every drawn frame and is passed to the provider at prepare.
     */
    public void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (outputRenderer != null) {
            outputRenderer.setViewSize(viewWidth, viewHeight);
        }
    }

    /**
     * Milliseconds: the seek target while a seek is shown, the clock from the last frame sync
     * under the system clock, else the end of written audio without subtracting queued audio.
     */
    public long getCurrentPosMs() {
        if (seeking) {
            return seekPosMs;
        }
        if (useSystemClock) {
            return lastClockPtsUs / 1000L;
        }
        return currentPtsUs / 1000L;
    }

    /**
     * Crop rectangle applied in drawFrame; its width and height then replace the video size when
     * the frame is scaled to the view.
     */
    public void setCrop(int cropX, int cropY, int cropWidth, int cropHeight) {
        cropEnabled = true;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    /**
     * Read by createTextureProvider at prepare and selects GopVideoDecoder there.
     */
    public void setUseCustomRenderer(boolean useCustomRenderer) {
        this.useCustomRenderer = useCustomRenderer;
    }

    /**
     * Returns the state to INIT; the path is opened at the next prepare.
     */
    public void setDataSource(String dataSource) {
        state = PlayerEvents.State.INIT;
        this.dataSource = dataSource;
    }

    /**
     * Picks the frame provider: GopVideoDecoder when custom rendering is set, else VideoDecoder
     * for render mode, VideoTextureProvider on the decode surface for decode mode, or null.
     */
    public TextureProvider createTextureProvider() {
        if (!useCustomRenderer) {
            if (playMode == PlaybackMode.RENDER_MODE) {
                return new VideoDecoder();
            }
            if (playMode == PlaybackMode.DECODE_MODE) {
                return new VideoTextureProvider(decodeSurface);
            }
            return null;
        }
        if (!assertionsOff && playMode != PlaybackMode.RENDER_MODE) {
            throw new AssertionError();
        }
        return new GopVideoDecoder();
    }

    /**
     * Posts prepare (message 2); prepare then posts the first frame (message 3), and playback
     * begins only after resume posts message 4.
     */
    public void start() {
        sendMessage(2);
    }

    /**
     * Opens the audio track, sets up EGL, the provider and GL targets, builds the audio decoder,
     * AudioTrack and music player, then resets timing and posts the first frame. A failure posts
     * errorCode to the error listener on the main thread and leaves the state unchanged.
     */
    private void prepareInternal() {
        errorCode = 0;
        stopped = false;
        MediaExtractor extractor = null;
        int audioTrackIndex;
        try {
            // The extractor keeps the audio track selected for the audio decoder; when the file
            // has no audio track it is released here.
            extractor = MediaUtil.createExtractor(dataSource);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(extractor);
            if (audioTrackIndex != -1) {
                hasAudio = true;
            } else {
                extractor.release();
            }
        } catch (Exception e) {
            audioTrackIndex = -1;
            ThrowableExtension.printStackTrace(e);
        }
        // Surfaces come through overridable getters; a window surface wins over a decode surface.
        surface = getRenderSurface();
        decodeSurface = getDecodeSurface();
        if (surface != null) {
            playMode = PlaybackMode.RENDER_MODE;
        } else if (decodeSurface != null) {
            playMode = PlaybackMode.DECODE_MODE;
        } else if (!assertionsOff) {
            throw new AssertionError();
        }
        // EGL is created once and made current on the handler thread, where all later GL calls in
        // drawFrame run.
        if (playMode == PlaybackMode.RENDER_MODE && eglCore == null) {
            eglCore = new EglContextManager();
            eglSurface = eglCore.createWindowSurface(surface);
            eglCore.makeCurrent(eglSurface);
        }
        videoRenderer = createTextureProvider();
        if (!assertionsOff && videoRenderer == null) {
            throw new AssertionError();
        }
        videoRenderer.setPath(dataSource);
        videoRenderer.attachSurface(eglCore, eglSurface);
        // prepare reports whether the file has video; without it no GL targets are built.
        hasVideo = videoRenderer.prepare();
        // The offscreen target, output renderer and effect pipeline are all sized to the video,
        // and the view size is passed on only when both parts are nonzero.
        if (playMode == PlaybackMode.RENDER_MODE && hasVideo) {
            videoRenderer.setSize(viewWidth, viewHeight);
            int videoWidth = videoRenderer.getWidth();
            int videoHeight = videoRenderer.getHeight();
            videoRenderer.setErrorListener(errorListener);
            offscreenTarget = new FrameDrawer(videoRenderer.isRealtime());
            offscreenTarget.setSize(videoWidth, videoHeight);
            offscreenTarget.init();
            outputRenderer = new SurfaceRenderer();
            outputRenderer.setInputSize(videoWidth, videoHeight);
            if (viewWidth != 0 && viewHeight != 0) {
                outputRenderer.setViewSize(viewWidth, viewHeight);
            }
            outputRenderer.setTextureId(offscreenTarget.getTextureId());
            outputRenderer.setCoverBitmap(coverBitmap);
            outputRenderer.init();
            effectPipeline.setSize(videoWidth, videoHeight);
            videoRenderer.setReadyListener(rendererListener);
        }
        // The first frame the provider delivers sets frameReady, which turns on clock syncing in
        // drawFrame.
        videoRenderer.setFrameCallback(new TextureProvider.FrameCallback() {
            @Override
            public void onFrame(TextureProvider.Frame frame) {
                EffectNormalPlayer.this.frameReady = true;
            }

            @Override
            public void onReady(boolean finished) {}
        });
        if (hasAudio) {
            MediaFormat trackFormat = extractor.getTrackFormat(audioTrackIndex);
            if (trackFormat.containsKey("durationUs")) {
                trackFormat.getLong("durationUs");
            } else {
                Logger.e("EffectNormalPlayer", "no audio duration!");
            }
            // The ADTS flag is added only on devices that need it, when the format lacks it and
            // the config value audio-mixed is "1".
            if (DeviceBlacklist.isAdtsRequired() && !trackFormat.containsKey("is-adts")
                    && !TextUtils.isEmpty(ConfigManager.getInstance().get("audio-mixed"))
                    && "1".equals(ConfigManager.getInstance().get("audio-mixed"))) {
                trackFormat.setInteger("is-adts", 1);
            }
            CodecWrapper codec;
            try {
                // If the audio decoder cannot be made, the extractor is released, errorCode
                // becomes 3 and prepare stops before the state changes.
                codec = CodecFactory.createDecoderWithSurface(trackFormat, null);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                Logger.d("EffectNormalPlayer", "Prepare fail, can not init video decode MediaCodec");
                extractor.release();
                errorCode = 3;
                if (errorListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            EffectNormalPlayer.this.errorListener.onError(EffectNormalPlayer.this.errorCode);
                        }
                    });
                }
                return;
            }
            sampleRate = trackFormat.getInteger("sample-rate");
            channelCount = trackFormat.getInteger("channel-count");
            // The AudioTrack is rebuilt for the track's format; the new decoder takes over the
            // extractor and codec and reports through audioDecodeListener.
            if (audioTrack != null) {
                audioTrack.release();
            }
            createAudioTrack();
            audioDecoder = new EffectAudioDecoder(extractor, codec);
            audioDecoder.setCallback(audioDecodeListener);
        }
        // The looping music player is prepared, started, moved to the music start time and paused,
        // so it is ready at the start when playback begins.
        if (hasBgMusic) {
            Logger.d("EffectNormalPlayer", "prepare bg music");
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
            }
            bgMusicPlayer = new AudioSpeedPlayer();
            try {
                bgMusicPlayer.setLooping(true);
                bgMusicPlayer.setDataSource(bgMusicPath);
                bgMusicPlayer.setVolume(bgMusicVolume);
                bgMusicPlayer.setDecodeListener(bgMusicDecodeListener);
                bgMusicPlayer.prepare();
                bgMusicPlayer.start();
                bgMusicPlayer.seekTo((int) bgMusicStartMs);
                bgMusicPlayer.pause();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // Neither audio nor video: errorCode 1 and prepare stops.
        if (audioTrackIndex == -1 && !hasVideo) {
            Logger.d("EffectNormalPlayer", "Prepare fail, no track");
            errorCode = 1;
            if (errorListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EffectNormalPlayer.this.errorListener.onError(EffectNormalPlayer.this.errorCode);
                    }
                });
            }
            return;
        }
        // With no audio track the system clock drives frame timing.
        if (audioTrackIndex == -1) {
            useSystemClock = true;
        }
        resetPlayback();
        // The audio decoder is started and paused at once so it waits for the resume in
        // startInternal.
        if (audioDecoder != null) {
            audioDecoder.start();
            audioDecoder.pause();
        }
        state = PlayerEvents.State.PREPARE;
        if (state != PlayerEvents.State.PREPARE) {
            if (errorListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EffectNormalPlayer.this.errorListener.onError(EffectNormalPlayer.this.errorCode);
                    }
                });
            }
            return;
        }
        sendMessage(3);
    }

    /**
     * Subclasses may supply the window surface; the default returns the field set by setSurface.
     */
    protected Surface getRenderSurface() {
        return surface;
    }

    protected Surface getDecodeSurface() {
        return decodeSurface;
    }

    /**
     * Shows the frame at the current position. A null frame re-posts this step; end of stream
     * stops it. A pending seek drops the frame, moves video and audio to the target, takes the pts
     * from the audio decoder and re-posts this step so the frame at the target is shown.
     */
    private void showFirstFrame() {
        // busy-waits until the provider has a frame
        while (!videoRenderer.isPrepared()) {}
        TextureProvider.Frame frame = videoRenderer.getFrame(false);
        seekable = videoRenderer.isSeekable();
        if (videoRenderer.isEndOfStream()) {
            return;
        }
        if (frame == null) {
            sendMessage(3);
            return;
        }
        if (pendingSeek) {
            videoRenderer.onFrameReleased(frame);
            long seekUs;
            // Same monitor as seekToAsync, which writes the pending fields, so a seek arriving now
            // is not lost between read and clear.
            synchronized (this) {
                seekUs = pendingSeekUs;
                pendingSeek = false;
                pendingSeekUs = 0L;
            }
            videoRenderer.seekTo(seekUs);
            if (audioDecoder != null) {
                audioDecoder.seekTo(seekUs);
                updateCurrentPts(audioDecoder.getPresentationTimeUs());
            }
            sendMessage(3);
            return;
        }
        // The first frame is drawn and swapped twice.
        redrawFrame = true;
        drawFrame(frame);
    }

    /**
     * Playback timing returns to zero and the reset listener is posted to the main thread.
     */
    private void resetPlayback() {
        if (hasVideo && videoRenderer != null) {
            videoRenderer.start();
            videoRenderer.onStop();
        }
        updateCurrentPts(0L);
        writtenBytes = 0;
        renderStartUs = 0L;
        systemStartUs = -1L;
        if (completeListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EffectNormalPlayer.this.completeListener.onComplete();
                }
            });
        }
    }

    /**
     * The queued render step is removed first so no frame is drawn between this call and the
     * pause.
     */
    public void pause() {
        Logger.d("EffectNormalPlayer", "EffectNormalPlayer pauseInternal state is " + state);
        removeMessages(1);
        sendMessage(6);
    }

    /**
     * Runs unless already paused, finished or only prepared; stops audio decoding, flushes the
     * track and pauses filters and music.
     */
    private void pauseInternal() {
        Logger.d("EffectNormalPlayer", "EffectNormalPlayer pauseInternal state is " + state);
        if (state != PlayerEvents.State.PAUSE && state != PlayerEvents.State.FINISH && state != PlayerEvents.State.PREPARE) {
            if (hasVideo && videoRenderer != null) {
                videoRenderer.enableLoop();
            }
            if (hasAudio) {
                if (audioDecoder != null) {
                    audioDecoder.pause();
                }
                if (audioTrack != null && audioTrack.getState() == 1) {
                    try {
                        audioTrack.pause();
                        if (filterChain != null) {
                            filterChain.pauseAll();
                        }
                        // Flushing drops queued audio, so the written count starts again at zero
                        // to match.
                        writtenBytes = 0;
                        audioTrack.flush();
                    } catch (Exception e) {}
                }
                if (filterChain != null) {
                    filterChain.pauseAll();
                }
                if (soundTouch != null) {
                    soundTouch.flush();
                }
            }
            // With music the position is saved before the music pauses, since the music clock
            // reads from the player; startInternal later moves the music to match it.
            if (hasBgMusic && bgMusicPlayer != null) {
                seekPtsUs = getCurrentPts();
            }
            // Under the system clock the running position is frozen into currentPtsUs; a position
            // of 1,000,000 read 400 ms after its base becomes 1,400,000, and startInternal
            // re-bases the clock from there.
            if (useSystemClock) {
                currentPtsUs = getCurrentPts();
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.pause();
            }
            state = PlayerEvents.State.PAUSE;
        }
    }

    public void resume() {
        sendMessage(4);
    }

    /**
     * Starts or resumes playback on the handler thread. An already playing player is left alone;
     * while a seek is pending this step re-posts itself until showFirstFrame applies it.
     */
    public void startInternal() {
        if (state == PlayerEvents.State.PLAY) {
            return;
        }
        if (pendingSeek) {
            sendMessage(4);
            return;
        }
        // After the end, video, audio and position go back to zero before playing.
        if (state == PlayerEvents.State.FINISH) {
            if (videoRenderer != null) {
                videoRenderer.seekTo(0L);
            }
            if (audioDecoder != null) {
                audioDecoder.seekTo(0L);
            }
            updateCurrentPts(0L);
            seekPtsUs = 0L;
        }
        // Audio decoding resumes and the track plays before the render loop starts, so written
        // audio drives the clock from the first frame.
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.resume();
            }
            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (IllegalStateException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (filterChain != null) {
                filterChain.resumeAll();
            }
        }
        if (hasVideo && videoRenderer != null) {
            videoRenderer.disableLoop();
        }
        // After the end the music goes back to its start time.
        if (state == PlayerEvents.State.FINISH) {
            if (hasBgMusic && bgMusicPlayer != null) {
                bgMusicPlayer.start();
                bgMusicPlayer.resume();
                bgMusicPlayer.seekTo((int) bgMusicStartMs);
            }
        } else if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.start();
            // Resuming mid-file puts the music where the position saved at the last pause or seek
            // falls in it.
            bgMusicPlayer.seekTo((int) bgMusicPositionMs(seekPtsUs / 1000L));
            bgMusicPlayer.resume();
        }
        // Timing bases are kept on resume from pause, unless the system clock drives playback, and
        // reset otherwise.
        if (state != PlayerEvents.State.PAUSE || useSystemClock) {
            writtenBytes = 0;
            renderStartUs = 0L;
            systemStartUs = -1L;
        }
        // The render loop begins with message 1.
        state = PlayerEvents.State.PLAY;
        sendMessage(1);
    }

    /**
     * A seek when seeking is possible replaces any queued seek, so only the latest target runs.
     * Otherwise the target is kept as pending in microseconds, so 2500 ms becomes 2,500,000 us.
     */
    public synchronized void seekToAsync(long positionMs) {
        if (seekable && !pendingSeek) {
            SeekRequest request = new SeekRequest();
            request.positionMs = positionMs;
            removeMessages(5);
            sendMessage(5, request);
            return;
        }
        // not seekable yet: applied once the first frame is shown
        pendingSeek = true;
        pendingSeekUs = positionMs * 1000L;
    }

    /**
     * Empties the effect config at time 0.
     */
    public void clearEffect() {
        if (effectPipeline != null) {
            effectPipeline.setConfig(null, 0L);
        }
    }

    public void setEffect(EffectConfig effect, long timeUs) {
        if (effectPipeline != null) {
            effectPipeline.setConfig(effect, timeUs);
        }
    }

    /**
     * Moves video, audio and music to the target while paused, prepared or finished. A seek during
     * play only clears the seeking flag. Video and audio take the target in microseconds, music
     * takes bgMusicPositionMs of it, so 1500 ms with music from 1000 to 3000 puts the music at
     * 2500. The clock bases restart now, the finished state becomes paused, and one render step
     * draws the new frame without looping.
     */
    public void seekInternal(long seekPosMs) {
        Logger.d("EffectNormalPlayer", "seekTo " + seekPosMs);
        long seekUs = seekPosMs * 1000L;
        // Effect config is cleared on every seek, including one ignored during play.
        effectPipeline.setConfig(null, 0L);
        if (state == PlayerEvents.State.PLAY) {
            seeking = false;
            return;
        }
        seeking = true;
        this.seekPosMs = seekPosMs;
        seekPtsUs = seekUs;
        if (hasVideo && videoRenderer != null) {
            videoRenderer.seekTo(seekUs);
        }
        if (hasAudio && audioDecoder != null) {
            audioDecoder.seekTo(seekUs);
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.seekTo((int) bgMusicPositionMs(seekPosMs));
        }
        writtenBytes = 0;
        firstFrameUs = -1L;
        updateCurrentPts(seekUs);
        systemStartUs = System.nanoTime() / 1000L;
        renderStartUs = System.nanoTime() / 1000L;
        if (state == PlayerEvents.State.FINISH) {
            state = PlayerEvents.State.PAUSE;
        }
        sendMessage(1);
    }

    /**
     * Marks a seek as shown without moving anything: getCurrentPosMs reports the target and the
     * music clock counts from it until a frame is drawn.
     */
    public void setSeekPending(long seekPosMs) {
        this.seekPosMs = seekPosMs;
        seekPtsUs = seekPosMs * 1000L;
        seeking = true;
    }

    public void stop() {
        // Wakes a frame wait first so the handler thread reaches the stop message without
        // finishing its sleep.
        wakeUp();
        sendMessage(7);
    }

    /**
     * Drops queued render, pause, seek, prepare, first-frame, stop and start messages, then stops
     * video, audio, music and effects. The state goes back to PREPARE and the stop listener, if
     * set, is posted once and cleared.
     */
    public void stopInternal() {
        removeMessages(1);
        removeMessages(6);
        removeMessages(5);
        removeMessages(2);
        removeMessages(3);
        removeMessages(7);
        removeMessages(4);
        if (hasVideo && videoRenderer != null) {
            videoRenderer.stop();
            videoRenderer.setFrameCallback((TextureProvider.FrameCallback) null);
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.stop();
                // The audio decoder is dropped here and made again only by the next prepare.
                audioDecoder = null;
            }
            if (audioTrack != null && audioTrack.getState() == 1) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    Logger.e("EffectNormalPlayer", "mAudioTrack.stop() error:" + e.getMessage());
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
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.stop();
        }
        if (effectPipeline != null) {
            effectPipeline.release();
        }
        if (filterChain != null) {
            filterChain.releaseAll();
        }
        seekable = false;
        pendingSeek = false;
        pendingSeekUs = 0L;
        overlayTexture = null;
        state = PlayerEvents.State.PREPARE;
        if (stopListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EffectNormalPlayer.this.stopListener.onStop();
                    EffectNormalPlayer.this.stopListener = null;
                }
            });
        }
        // Set under this monitor, which waitForRelease and seekToAsync also use.
        synchronized (this) {
            stopped = true;
        }
    }

    /**
     * Blocks the caller until releaseInternal finishes on the handler thread; returns at once when
     * already released. Each 50 ms it wakes any frame wait so release is not held up, and an
     * interrupt is kept and restored after the wait ends.
     */
    public synchronized void waitForRelease() {
        if (released.get()) {
            return;
        }
        removeMessages(1);
        removeMessages(6);
        removeMessages(5);
        removeMessages(2);
        removeMessages(3);
        removeMessages(4);
        // Posted after the removals so queued playback work does not run before release.
        sendMessage(8);
        boolean interrupted = false;
        // block until the handler thread has released everything
        while (!released.get()) {
            try {
                wakeUp();
                wait(50L);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops if no stop ran, quits the handler thread, releases the track, EGL, provider, GL
     * objects and music, then sets released and wakes waitForRelease. After this no message can be
     * posted.
     */
    public void releaseInternal() {
        if (!stopped) {
            stopInternal();
        }
        // Quitting lets this message finish; messages still queued do not run.
        handlerThread.quit();
        handlerThread = null;
        if (hasAudio && audioTrack != null) {
            audioTrack.release();
        }
        if (eglCore != null && eglSurface != null) {
            eglCore.makeNothingCurrent();
            eglCore.releaseSurface(eglSurface);
            eglCore.release();
            eglSurface = null;
            eglCore = null;
        }
        if (hasVideo) {
            if (videoRenderer != null) {
                videoRenderer.releaseResources();
                videoRenderer = null;
            }
            if (offscreenTarget != null) {
                offscreenTarget.release();
            }
            if (videoFilter != null) {
                videoFilter.release();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.release();
            bgMusicPlayer = null;
        }
        state = PlayerEvents.State.INIT;
        synchronized (this) {
            released.set(true);
            notifyAll();
        }
    }

    /**
     * Effects already in the pipeline are cleared before the new listener is set.
     */
    public synchronized void setEffectListener(EffectListener listener) {
        effectPipeline.clearEffects();
        effectPipeline.setEffectListener(listener);
    }

    /**
     * Duration of 16-bit PCM in microseconds, scaled by speed. Stereo at 44100 Hz: 176,400 bytes
     * is 44,100 frames, so 1,000,000 us, or 2,000,000 at speed 2. The byte count is divided by
     * frame size first, so partial frames drop.
     */
    private long bytesToUs(long bytes) {
        return (long) (bytes / (2 * channelCount) * 1000000L * speed / sampleRate);
    }

    // duration of the audio written to the track but not yet played
    private long getPendingAudioUs() {
        // The playback head counts frames; times 2 bytes times channels it gives bytes played.
        // With 88,200 written and the head at 11,025 in stereo, 44,100 bytes remain, which is
        // 250,000 us at 44100 Hz.
        return bytesToUs(writtenBytes - audioTrack.getPlaybackHeadPosition() * 2 * channelCount);
    }

    /**
     * Writes one decoded buffer and advances the position by what it wrote. At speed, pitch and
     * tempo 1 the global volume is applied and the data goes out in chunks of at most
     * audioBufferSize: 8192 bytes with a 3528-byte buffer go as 3528, 3528 and 1136. Otherwise
     * SoundTouch takes the samples and its output is drained until it returns none.
     */
    private void writeAudio(byte[] data, MediaCodec.BufferInfo info) {
        float currentPitch = pitch;
        int offset = 0;
        if (currentPitch == 1.0F && tempo == 1.0F && speed == 1.0F) {
            int remaining = data.length;
            AudioVolume.applyVolume(data, data.length, AudioVolume.getVolume());
            do {
                int chunkSize;
                if (remaining <= audioBufferSize) {
                    chunkSize = remaining;
                } else {
                    chunkSize = audioBufferSize;
                }
                // With no track or a stopped one, chunks are skipped but the offset still
                // advances, so the loop ends.
                if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.write(data, offset, chunkSize);
                    // Under ptsLock so a clock read sees writtenBytes and currentPtsUs from the
                    // same write.
                    synchronized (ptsLock) {
                        writtenBytes += chunkSize;
                        updateCurrentPts(currentPtsUs + bytesToUs(chunkSize));
                        // The position never stays behind the decoder's pts for this buffer, so it
                        // jumps forward after a gap.
                        if (currentPtsUs < info.presentationTimeUs) {
                            updateCurrentPts(info.presentationTimeUs);
                        }
                    }
                }
                offset += chunkSize;
                remaining -= chunkSize;
            } while (remaining > 0);
        } else {
            if (soundTouch != null) {
                soundTouch.putSamples(data);
            }
            if (soundTouchBuffer == null) {
                soundTouchBuffer = new byte[audioBufferSize];
            }
            if (soundTouch != null) {
                for (int received = soundTouch.receiveSamples(soundTouchBuffer); received > 0; received = soundTouch.receiveSamples(soundTouchBuffer)) {
                    if (audioTrack != null) {
                        audioTrack.write(soundTouchBuffer, 0, received);
                        synchronized (ptsLock) {
                            writtenBytes += received;
                            updateCurrentPts(currentPtsUs + bytesToUs(received));
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the current format and the current speed, pitch and tempo; callers start it and set
     * speed again afterwards.
     */
    private void initSoundTouch() {
        soundTouch = new SoundTouch(0, channelCount, sampleRate, 2, speed, pitch);
        soundTouch.setTempo(tempo);
    }

    /**
     * Stereo only for exactly 2 channels, mono otherwise. When the minimum buffer size is not
     * positive, 100 ms of 16-bit PCM is used: 44100 × 2 × 2 × 100 / 1000 = 17,640 bytes for
     * stereo.
     */
    private void createAudioTrack() {
        int channelConfig = channelCount != 1 && channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        audioBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (audioBufferSize <= 0) {
            audioBufferSize = sampleRate * channelCount * 2 * 100 / 1000;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
        // The stored track volume is applied to each new track, so a rebuild keeps it.
        audioTrack.setStereoVolume(trackVolume, trackVolume);
    }

    // holds the frame back until the clock catches up; late frames pass at once
    private void syncFrame(TextureProvider.Frame frame) {
        updateRenderElapsed();
        long framePts = videoRenderer.toRelativeTime(frame.ptsUs);
        // Music that has played up to its end time goes on from its start time. The clock is read
        // before the seek, which restarts the music's own count, and goes on from that value.
        if (hasBgMusic && bgMusicPlayer != null && bgMusicEndMs > bgMusicStartMs) {
            long clockUs = getCurrentPts();
            if (bgMusicPositionMs(seekPtsUs / 1000L) + (clockUs - seekPtsUs) / 1000L >= bgMusicEndMs) {
                bgMusicPlayer.seekTo((int) bgMusicPositionMs(clockUs / 1000L));
                seekPtsUs = clockUs;
            }
        }
        // Saved for getCurrentPosMs under the system clock.
        long clockPts = lastClockPtsUs = getCurrentPts();
        if (firstFrameUs <= 0L) {
            firstFrameUs = frame.ptsUs;
        }
        // A frame at 2,050,000 against a clock of 2,000,000 is 50,000 ahead, past the 10,000
        // threshold, so it waits 50 ms; at -30,000 it returns and is drawn late; within ±10,000 it
        // is drawn at once.
        long diff = framePts - clockPts;
        if (diff < -syncThresholdMs * 1000) {
            return;
        }
        if (diff > syncThresholdMs * 1000) {
            waitMs(diff / 1000L);
        }
    }

    /**
     * Timed wait that wakeUp ends early; an interruption is logged and the frame is drawn.
     */
    private void waitMs(long ms) {
        synchronized (seekLock) {
            try {
                seekLock.wait(ms);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private void wakeUp() {
        synchronized (seekLock) {
            seekLock.notifyAll();
        }
    }

    /**
     * Stored for the next prepare, which builds the music player; null turns music off and
     * releases the player now.
     */
    public void setBgMusic(String bgMusicPath, long bgMusicStartMs, long bgMusicEndMs) {
        Logger.d("EffectNormalPlayer", "setBgMusic bg music");
        if (bgMusicPath != null) {
            hasBgMusic = true;
            this.bgMusicPath = bgMusicPath;
            this.bgMusicStartMs = bgMusicStartMs;
            this.bgMusicEndMs = bgMusicEndMs;
        } else {
            hasBgMusic = false;
            this.bgMusicPath = null;
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
    }

    /**
     * Where the music is at positionMs of playback: that far past its start time, looped over the
     * span up to its end time when that end is after the start. With 1000 to 3000, 5000 gives 2000.
     */
    private long bgMusicPositionMs(long positionMs) {
        long loopMs = bgMusicEndMs - bgMusicStartMs;
        return bgMusicStartMs + (loopMs > 0 ? positionMs % loopMs : positionMs);
    }

    /**
     * Applied at once when a track exists; createAudioTrack applies the stored value to every new
     * track.
     */
    public void setTrackVolume(float trackVolume) {
        this.trackVolume = trackVolume;
        if (audioTrack != null) {
            try {
                audioTrack.setStereoVolume(trackVolume, trackVolume);
            } catch (Exception e) {
                Logger.e("EffectNormalPlayer", "error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Stored for the player made at the next prepare and applied now if one exists.
     */
    public void setBgMusicVolume(float bgMusicVolume) {
        this.bgMusicVolume = bgMusicVolume;
        if (bgMusicPlayer != null) {
            try {
                bgMusicPlayer.setVolume(bgMusicVolume);
            } catch (Exception e) {
                Logger.e("EffectNormalPlayer", "error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Sets the volume of every filter in the inherited filter chain.
     */
    public void setEffectVolume(float effectVolume) {
        this.effectVolume = effectVolume;
        if (filterChain != null) {
            filterChain.setVolumeAll(effectVolume);
        }
    }

    /**
     * Pauses only the music player; state and the other tracks are unchanged.
     */
    public void pauseBgMusic() {
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.pause();
        }
    }

    /**
     * Binds the effect source to the effect pipeline.
     */
    public void addEffect(EmptyMarker effect) {
        effectPipeline.bindSource(effect);
    }

    /**
     * A volume param sets track and music volumes, a filter param is bound to the pipeline, and
     * any other type is ignored.
     */
    public void applyEffectConfig(EmptyMarker effect) {
        if (effect instanceof VolumeParam) {
            VolumeParam volumeParam = (VolumeParam) effect;
            setTrackVolume(volumeParam.getAudioVolume());
            setBgMusicVolume(volumeParam.getMusicVolume());
        } else if (effect instanceof FilterParam) {
            addEffect(effect);
        }
    }

    /**
     * Debug builds only: counts drawn frames and logs the rate for each window of at least one
     * second, so 45 frames in 1500 ms logs 30.0.
     */
    private void logFps() {
        if (DebugFlags.isDebug()) {
            frameCount++;
            if (fpsStartMs == 0L) {
                fpsStartMs = System.currentTimeMillis();
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                long elapsedMs = currentTimeMillis - fpsStartMs;
                if (elapsedMs >= 1000L) {
                    fpsStartMs = currentTimeMillis;
                    Log.i("FPS_NORMAL_PLAYER", "render frame rate is " + frameCount * 1000.0 / elapsedMs);
                    frameCount = 0;
                }
            }
        }
    }

    /**
     * Draws one frame and gives it back to the provider. Clock syncing runs only once a frame has
     * been delivered, while playing and when the provider can seek. In render mode the frame
     * passes through the offscreen target, the effect pipeline and an optional crop, then is
     * scaled into the view and swapped.
     */
    public void drawFrame(TextureProvider.Frame frame) {
        seeking = false;
        if (frameReady && state == PlayerEvents.State.PLAY && videoRenderer.isSeekable()) {
            syncFrame(frame);
        }
        if (playMode == PlaybackMode.RENDER_MODE) {
            float[] transformMatrix = videoRenderer.getTransformMatrix();
            GLES20.glClear(16640);
            offscreenTarget.bindInput(frame.textureId);
            offscreenTarget.draw(transformMatrix);
            lastFrameTimeUs = frame.ptsUs;
            int textureId = offscreenTarget.getTextureId();
            if (effectPipeline != null) {
                // The pipeline gets the frame pts so time-based effects match the frame.
                textureId = effectPipeline.process(offscreenTarget.getWidth(), offscreenTarget.getHeight(), textureId, frame.ptsUs);
            }
            int width = offscreenTarget.getWidth();
            int height = offscreenTarget.getHeight();
            if (videoFilter == null) {
                videoFilter = new GlTextureProgramHolder();
                videoFilter.init();
            }
            if (overlayTexture == null) {
                overlayTexture = new DoubleFrameBuffer(offscreenTarget.getWidth(), offscreenTarget.getHeight(), false);
            }
            // The crop pass renders into overlayTexture; the crop size then replaces the video
            // size when scaling to the view.
            if (cropEnabled) {
                float[] cropMatrix = GlMatrix2.createIdentity();
                GlMatrix2.applyCrop(cropMatrix, offscreenTarget.getWidth(), offscreenTarget.getHeight(), cropX, cropY, cropWidth, cropHeight);
                textureId = videoFilter.renderWithFilter(true, overlayTexture, textureId, cropMatrix);
                width = cropWidth;
                height = cropHeight;
            }
            // Sets the color used by the glClear at the start of each later frame.
            GLES20.glClearColor(0.1725F, 0.1725F, 0.1725F, 1.0F);
            float[] mvpMatrix = GlMatrix2.createIdentity();
            // Scaled from content size to view size by the CENTER_INSIDE rule of GlMatrix2.
            GlMatrix2.applyScaleType(mvpMatrix, GlMatrix2.CENTER_INSIDE, width, height, viewWidth, viewHeight);
            videoFilter.draw(viewWidth, viewHeight, textureId, mvpMatrix);
            // Nothing is swapped until a surface is marked ready, though the frame is still drawn.
            if (surfaceReady) {
                eglCore.setPresentationTime(eglSurface, System.currentTimeMillis() * 1000L);
                eglCore.swapBuffers(eglSurface);
                // The first frame is drawn and swapped a second time, then the flag clears.
                if (redrawFrame) {
                    videoFilter.draw(viewWidth, viewHeight, textureId, mvpMatrix);
                    eglCore.setPresentationTime(eglSurface, System.currentTimeMillis() * 1000L);
                    eglCore.swapBuffers(eglSurface);
                    redrawFrame = false;
                }
            }
            logFps();
        }
        // Runs in both modes so the provider gets each frame back.
        videoRenderer.onFrameReleased(frame);
    }

    /**
     * Finish is posted when audio has also ended, or when no audio track drives the clock;
     * otherwise the audio end callback posts it.
     */
    public void onVideoFinished(boolean finished) {
        videoFinished = true;
        if (audioFinished || useSystemClock) {
            frameReady = false;
            sendMessage(9);
        }
    }

    /**
     * Ends playback: audio is paused and flushed, filters pause, the state becomes FINISH and
     * timing and end flags reset, so the next start rewinds to zero. The start and finish
     * listeners are posted to the main thread.
     */
    private void onPlayFinished() {
        finishing = true;
        if (audioDecoder != null) {
            audioDecoder.pause();
            audioFinished = true;
        }
        if (audioTrack != null && audioTrack.getState() == 1) {
            try {
                audioTrack.pause();
                audioTrack.flush();
            } catch (IllegalStateException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (filterChain != null) {
            filterChain.pauseAll();
        }
        if (videoRenderer != null) {
            videoRenderer.enableLoop();
            videoFinished = true;
        }
        state = PlayerEvents.State.FINISH;
        firstFrameUs = -1L;
        writtenBytes = 0;
        renderStartUs = 0L;
        videoFinished = false;
        audioFinished = false;
        if (startListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EffectNormalPlayer.this.startListener.onStart();
                }
            });
        }
        if (finishListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EffectNormalPlayer.this.finishListener.onFinish();
                }
            });
        }
        finishing = false;
    }

    /**
     * Stores the position and, only while playing, seeks the filter chain to it in milliseconds,
     * at most once per 100 ms of change. After a report at 1,000,000, 1,050,000 is skipped and
     * 1,100,000 seeks the filters to 1100 ms.
     */
    private void updateCurrentPts(long ptsUs) {
        TimeStatLogger.getInstance().begin("updateCurrentPts");
        currentPtsUs = ptsUs;
        if (state != PlayerEvents.State.INIT && state != PlayerEvents.State.PAUSE && state != PlayerEvents.State.FINISH && state != PlayerEvents.State.PREPARE) {
            // report at most once per 100 ms of pts change
            if (lastUpdatePts != -1L && Math.abs(ptsUs - lastUpdatePts) < 100000L) {
                return;
            }
            lastUpdatePts = ptsUs;
            filterChain.seekAll((long) (ptsUs / 1000.0));
            TimeStatLogger.getInstance().logElapsed("updateCurrentPts");
        }
    }

    private void updateRenderElapsed() {
        // The start is taken at the first call after a reset.
        if (renderStartUs == 0L) {
            renderStartUs = System.nanoTime() / 1000L;
        }
        renderElapsedUs = System.nanoTime() / 1000L - renderStartUs;
    }

    /**
     * Dropped after release, when the handler thread has quit.
     */
    private synchronized void sendMessage(int what) {
        if (released.get()) {
            return;
        }
        Message message = handler.obtainMessage(what);
        handler.sendMessage(message);
    }

    private void sendMessage(int what, Object obj) {
        if (released.get()) {
            return;
        }
        Message message = handler.obtainMessage(what);
        message.obj = obj;
        handler.sendMessage(message);
    }

    private void removeMessages(int what) {
        if (released.get()) {
            return;
        }
        handler.removeMessages(what);
    }

    /**
     * Takes effect at once in bytesToUs and SoundTouch; any speed other than 1 sends the next
     * audio buffers through SoundTouch.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (soundTouch != null) {
            soundTouch.setSpeed(this.speed);
        }
    }

    /**
     * Seeks the filters to the music position in milliseconds on each decoded music buffer,
     * without the throttle of updateCurrentPts.
     */
    private void updateAudioPts(long ptsUs) {
        TimeStatLogger.getInstance().begin("updateAudioPts");
        if (filterChain != null) {
            filterChain.seekAll((long) (ptsUs / 1000.0));
        }
        TimeStatLogger.getInstance().logElapsed("updateAudioPts");
    }

    /**
     * Payload of message 10, which applies the effect on the handler thread.
     */
    protected class EffectRequest {
        public EffectConfig effect;
        public long timeUs;
    }

    /**
     * Gives getAbsolutePts to callers under ptsLock and keeps the last value read.
     */
    private class PlayerPtsProvider implements PtsProvider {
        private long pts;

        @Override
        public long getPts() {
            synchronized (EffectNormalPlayer.this.ptsLock) {
                pts = EffectNormalPlayer.this.getAbsolutePts();
            }
            return pts;
        }
    }

    /**
     * Payload of message 5, read by seekInternal.
     */
    protected class SeekRequest {
        public long positionMs;
    }

    /**
     * Chosen at prepare from which surface is present.
     */
    enum PlaybackMode {
        DECODE_MODE,
        RENDER_MODE
    }
}
