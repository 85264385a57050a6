/*
 * Plays one media file with separate decoders for its video and audio tracks. Each video frame is
 * drawn through a frame drawer, the effect controller and a filtered surface renderer onto a
 * window surface. Audio is written as 16-bit PCM to an AudioTrack, through SoundTouch when speed,
 * pitch or tempo differ from 1. A microsecond clock in currentTimeUs is set by the audio output,
 * or by the background music decoder when music is set, and each video frame is dropped, shown or
 * held against it. Calls go setters, prepare, start, then pause, stop and release; prepare records
 * failures in errorCode, which start reports through the callback.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.device.DeviceBlacklist;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.gl.SurfaceRenderer;
import com.garbeto.media.shortvideo.audio.AudioSpeedPlayer;
import com.garbeto.media.shortvideo.audio.BaseAudioFilter;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.SoundTouch;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectController;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.transition.TrimTransition;
import com.garbeto.media.utils.ConfigManager;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(18)
public class NormalPlayer extends BaseAudioFilter implements Player {
    private static final String TAG = "MagicNormalPlayer";
    private Context context;
    private String sourcePath;
    private Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;
    private Bitmap filterBitmap;
    private boolean hasVideo;
    private boolean hasAudio;
    /**
     * Kept so that an AudioTrack rebuilt in createAudioTrack gets the last volume set.
     */
    private float audioVolume = 1.0f;
    private EffectController effectManager;
    private EglContextManager glRenderer;
    private EGLSurface eglSurface;
    private GlRenderer textureHolder;
    private FrameDecoder videoDecoder;
    private AudioDecoder audioDecoder;
    private AudioTrack audioTrack;
    /**
     * Byte size chosen in createAudioTrack; it caps each direct write in writeAudio and sizes the
     * SoundTouch output buffer.
     */
    private int audioBufferSize;
    /**
     * Video track duration in microseconds, 0 until prepare reads one; trim and clip start
     * percentages and the progress fractions are taken from it.
     */
    private long durationUs;
    private long audioDurationUs;
    /**
     * Output time at the last seek or clip rewind; video pacing draws a frame exactly at this time
     * without consulting the clock.
     */
    private long lastPositionUs;
    private long startNanos;
    /**
     * The video side waits on this in throttle; notifyWaiters wakes it early on seeks and on stop.
     */
    private final Object pauseLock = new Object();
    private FrameDrawer frameDrawer;
    private SurfaceRenderer encoderSurfaceRenderer;
    /**
     * Playback clock in microseconds, set by updateTime from audio output, background music or
     * seeks; video frames are paced against it and getPosition reports it in milliseconds.
     */
    private long currentTimeUs;
    /**
     * Output time of the last paced frame, or the raw time of the frame that ended a seekTo wait.
     */
    private long lastFrameTimeUs;
    private long bgMusicStartUs;
    private long bgMusicEndUs;
    /**
     * Playback time in µs of the passes the music has made over the span up to its end time, added
     * to its own time in the clock; 0 without an end time.
     */
    private long bgMusicLoopUs;
    /**
     * Set when the music goes back to its start time at its end time. The first buffer decoded
     * from there adds that pass to bgMusicLoopUs, so buffers decoded before it still count in
     * theirs.
     */
    private volatile boolean bgMusicLooped;
    private float bgMusicVolume = 1.0f;
    private float speed = 1.0f;
    private float pitch = 1.0f;
    private float tempo = 1.0f;
    private SoundTouch soundTouch;
    /**
     * SoundTouch output buffer, sized once from audioBufferSize on first use.
     */
    private byte[] audioBuffer;
    /**
     * Reused copy of one decoded audio buffer, reallocated only when the buffer size changes.
     */
    private byte[] audioChunk;
    private MagicReversePlayer.CompletionListener completionListener;
    private Player.ProgressListener progressListener;
    /**
     * Held around every sequence of GL calls on the shared EGL surface, so setFilter on a caller
     * thread and frame drawing in onFrameDecoded do not interleave.
     */
    private ReentrantLock renderLock = new ReentrantLock();
    /**
     * True while seekTo waits for the first frame after a preview seek; onFrameDecoded or the
     * video onDecodeFinished clears it and wakes the waiter.
     */
    private final AtomicBoolean seekPending = new AtomicBoolean(false);
    private enum PlayState {
        INIT,
        PREPARE,
        PLAY,
        PAUSE
    }
    /**
     * prepare moves INIT to PREPARE, start moves PREPARE to PLAY, pause moves PLAY to PAUSE, stop
     * moves PLAY or PAUSE back to PREPARE, and release moves PREPARE to INIT.
     */
    private PlayState state = PlayState.INIT;
    private FrameFilter callback;
    /**
     * Filled by textureHolder.updateTexImage for every drawn frame and passed on to the frame
     * drawer.
     */
    private final float[] transformMatrix = GlMatrix.newMatrix();
    /**
     * trimRange and clipRange exclude each other: setting one clears the other, and
     * shouldRenderFrame checks trimRange first.
     */
    private TimeRemapper trimRange;
    private SpeedSegment clipRange;
    private boolean hasBgMusic;
    private String bgMusicPath;
    private AudioSpeedPlayer bgMusicPlayer;
    /**
     * 0 when prepare succeeded; 1 means neither an audio nor a video track, 2 the video decoder
     * could not be created, 3 the audio decoder could not be created.
     */
    private int errorCode = 0;

    public NormalPlayer(Context context) {
        this.context = context;
        effectManager = new EffectController(context);
    }

    /**
     * Receives error codes from start: the nonzero errorCode, or 4 when start is called in any
     * state other than PREPARE.
     */
    public void setCallback(FrameFilter callback) {
        this.callback = callback;
    }

    @Override
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Before prepare the size is only stored and applied when the renderer is built; after that it
     * goes straight to the renderer.
     */
    @Override
    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (encoderSurfaceRenderer != null) {
            encoderSurfaceRenderer.setOutputSize(surfaceWidth, surfaceHeight);
        }
    }

    /**
     * Moves video, audio and music to time in microseconds. The video side wakes any frame held in
     * throttle and then blocks up to 500 ms so the frame at the new position is drawn before audio
     * moves; onFrameDecoded draws that frame without pacing.
     */
    @Override
    public void seekTo(long time) {
        if (hasVideo && videoDecoder != null) {
            videoDecoder.previewSeekTo(time);
            notifyWaiters();
            // wait up to 500 ms for the decoder to deliver the frame at the new position
            synchronized (seekPending) {
                // The flag is set inside the same monitor that wait releases, so onFrameDecoded
                // can only clear it once this thread is waiting.
                seekPending.set(true);
                try {
                    seekPending.wait(500);
                } catch (InterruptedException ignored) {
                }
            }
        }

        if (hasAudio && audioDecoder != null) {
            try {
                audioDecoder.seekTo(time);
                updateTime(time);
            } catch (Throwable e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
        if (hasBgMusic) {
            seekBgMusic(time);
        }
    }

    /**
     * Only a TrimTransition has effect: its trim range goes through setTrimRange and its effect is
     * bound to the effect controller; other transitions are ignored.
     */
    @Override
    public void setTransition(EmptyMarker transition) {
        if (transition instanceof TrimTransition) {
            setTrimRange(((TrimTransition) transition).getTrimRange());
            addEffect(((TrimTransition) transition).getEffect());
        }
    }

    private void addEffect(EmptyMarker filterConfig) {
        effectManager.bindSource(filterConfig);
    }

    @Override
    public void setCompletionListener(MagicReversePlayer.CompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setProgressListener(Player.ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Clock in whole milliseconds, so 2,345,678 µs gives 2345.
     */
    @Override
    public long getPosition() {
        return currentTimeUs / 1000;
    }

    /**
     * Opens the source twice, once per track, and releases each extractor that has no matching
     * track. Failures are recorded in errorCode rather than thrown. The state moves to PREPARE
     * only when video and audio setup both got through; a music failure is only printed.
     */
    @Override
    public synchronized void prepare() {
        Logger.debug(TAG, "Prepare");
        MediaExtractor audioExtractor = null;
        MediaExtractor videoExtractor = null;
        int audioTrackIndex = -1;
        int videoTrackIndex = -1;
        errorCode = 0;
        try {
            audioExtractor = MediaUtil.createExtractor(sourcePath);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
            if (audioTrackIndex != -1) {
                hasAudio = true;
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        try {
            videoExtractor = MediaUtil.createExtractor(sourcePath);
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
            if (videoTrackIndex != -1) {
                hasVideo = true;
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        if (audioTrackIndex == -1 && audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (videoTrackIndex == -1 && videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.debug(TAG, "Prepare fail, no track");
            errorCode = 1;
            return;
        }
        if (hasVideo) {
            MediaFormat mediaFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Width and height are swapped for 90 or 270 degree rotation, so a 1920x1080 track
            // rotated 90 is drawn as 1080x1920.
            if (mediaFormat.containsKey("rotation-degrees")) {
                int degrees = mediaFormat.getInteger("rotation-degrees");
                if (degrees == 90 || degrees == 270) {
                    width = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    height = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                }
            }
            // Falls back to the file's metadata when the track format has no duration; if that
            // also fails, durationUs keeps its previous value.
            if (mediaFormat.containsKey("durationUs")) {
                durationUs = mediaFormat.getLong("durationUs");
            } else {
                try {
                    VideoMetadata videoMetadata = new VideoMetadata(sourcePath, false);
                    durationUs = videoMetadata.getDuration();
                } catch (Exception e) {
                    Logger.error(TAG, "error:" + Log.getStackTraceString(e));
                }
            }
            // The EGL context is current on this thread only while the GL objects are built, and
            // is released at the end so onFrameDecoded can make it current for each frame.
            glRenderer = new EglContextManager();
            Log.i(TAG, "mSurface is null:" + (surface == null));
            eglSurface = glRenderer.createWindowSurface(surface);
            glRenderer.makeCurrent(eglSurface);

            // The video decoder renders into textureHolder's surface, whose texture the frame
            // drawer reads.
            textureHolder = new GlRenderer();
            CodecWrapper decodeWrapper = null;
            try {
                decodeWrapper = CodecFactory.createDecoderWithSurface(mediaFormat, textureHolder.getSurface());
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                Logger.debug(TAG, "Prepare fail, can not init video decode MediaCodec");
                errorCode = 2;
                textureHolder.release();
                textureHolder = null;
                glRenderer.releaseCurrent();
                glRenderer.releaseSurface(eglSurface);
                glRenderer.release();
                eglSurface = null;
                videoExtractor.release();
                if (audioExtractor != null) {
                    audioExtractor.release();
                }
                return;
            }

            frameDrawer = new FrameDrawer();
            frameDrawer.setTextureId(textureHolder.getTextureId());
            frameDrawer.setSize(width, height);
            frameDrawer.init();

            encoderSurfaceRenderer = new SurfaceRenderer();
            encoderSurfaceRenderer.setInputSize(width, height);
            // The output size is applied here only when setSurfaceSize came first; a later call
            // applies it directly.
            if (surfaceWidth != 0 && surfaceHeight != 0) {
                encoderSurfaceRenderer.setOutputSize(surfaceWidth, surfaceHeight);
            }
            // Starts with the frame drawer's output; onFrameDecoded replaces it for each frame
            // with the effect controller's result.
            encoderSurfaceRenderer.setTexture(frameDrawer.getOutputTexture());
            encoderSurfaceRenderer.setFilterBitmap(filterBitmap);
            encoderSurfaceRenderer.init();

            effectManager.setSize(width, height);
            glRenderer.releaseCurrent();

            videoDecoder = new FrameDecoder(videoExtractor, decodeWrapper);
            videoDecoder.setListener(videoDecodeListener);
        }
        if (hasAudio) {
            MediaFormat format = audioExtractor.getTrackFormat(audioTrackIndex);
            if (format.containsKey("durationUs")) {
                audioDurationUs = format.getLong("durationUs");
            } else {
                Logger.error(TAG, "no audio duration!");
            }
            // On devices the blacklist marks, is-adts is set to 1 only when the format lacks that
            // key and the config value for audio-mixed is the string "1".
            if (DeviceBlacklist.shouldForceAdts() && !format.containsKey("is-adts")) {
                String algorithm = ConfigManager.getInstance().getValue("audio-mixed");
                if (!TextUtils.isEmpty(algorithm) && "1".equals(algorithm)) {
                    format.setInteger("is-adts", 1);
                }
            }
            CodecWrapper decodeWrapper = null;
            try {
                // Created with no surface; decoded PCM reaches audioDecodeListener as output
                // buffers.
                decodeWrapper = CodecFactory.createDecoderWithSurface(format, null);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                Logger.debug(TAG, "Prepare fail, can not init video decode MediaCodec");
                errorCode = 3;
                return;
            }
            // The AudioTrack is built from the container format here and rebuilt from the
            // decoder's actual output format in onOutputFormatChanged.
            int audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            createAudioTrack(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), audioSampleRate);
            audioDecoder = new AudioDecoder(audioExtractor, decodeWrapper);
            audioDecoder.setListener(audioDecodeListener);
        }
        // The music player loops by itself and feeds audioDecodeCallback, which drives the clock;
        // an exception here is printed and does not stop prepare.
        if(hasBgMusic){
            Logger.debug(TAG,"prepare bg music");
            bgMusicPlayer = new AudioSpeedPlayer();
            try {
                bgMusicPlayer.setLooping(true);
                bgMusicPlayer.setDataSource(bgMusicPath);
                bgMusicPlayer.setVolume(bgMusicVolume);
                bgMusicPlayer.setDecodeListener(audioDecodeCallback);
                bgMusicPlayer.prepare();

            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        state = PlayState.PREPARE;
    }

    /**
     * Reports a prepare failure or a wrong state through the callback instead of starting.
     * Otherwise it starts audio first, then video, then music rewound to its start time. It then
     * resets the clock, the pacing origin and the clip repeats to 0.
     */
    @Override
    public synchronized void start() {
        Logger.debug(TAG, "Start");
        if (errorCode != 0) {
            if (callback != null)
                callback.accept(errorCode);
            return;
        }
        if (state != PlayState.PREPARE) {
            if (callback != null)
                callback.accept(4);
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.start();
            }
            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (Exception e) {
                    Log.e(TAG, "error:" + Log.getStackTraceString(e));
                }
            }
        }
        if (hasVideo && videoDecoder != null) {
            videoDecoder.start();
        }
        if(hasBgMusic && bgMusicPlayer != null){
            Logger.debug(TAG,"start bg music");
            bgMusicPlayer.start();
            seekBgMusic(0);
        }
        state = PlayState.PLAY;
        startNanos = System.nanoTime();
        lastPositionUs = 0;
        if (clipRange != null) {
            clipRange.resetRepeat();
        }
        updateTime(0L);
    }

    /**
     * Does nothing unless playing. The AudioTrack is flushed as well as paused, and SoundTouch is
     * cleared, so audio already queued is discarded.
     */
    @Override
    public synchronized void pause() {
        Logger.debug(TAG, "Pause");
        if (state != PlayState.PLAY) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.pause();
            }
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
            if (soundTouch != null) {
                soundTouch.clear();
            }
        }
        if (hasVideo && videoDecoder != null) {
            videoDecoder.pause();
        }
        if(hasBgMusic && bgMusicPlayer != null){
            bgMusicPlayer.pause();
        }
        state = PlayState.PAUSE;
    }

    /**
     * Works only from PLAY or PAUSE and leaves the player in PREPARE, which release depends on.
     */
    @Override
    public synchronized void stop() {
        Logger.debug(TAG, "Stop");
        if (state != PlayState.PLAY && state != PlayState.PAUSE) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.stop();
            }
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            if (soundTouch != null) {
                soundTouch.release();
            }
        }
        if (hasVideo) {
            // Wakes any frame held in throttle, and removes the frame listener, before the video
            // decoder is stopped.
            notifyWaiters();
            if (videoDecoder != null) {
                videoDecoder.setListener(null);
                videoDecoder.stop();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.stop();
        }
        if (effectManager != null) {
            effectManager.pause();
        }
        if (filterChain != null) {
            filterChain.releaseAll();
        }
        state = PlayState.PREPARE;
    }

    /**
     * Stops first. Only a player that ends up in PREPARE, meaning one that was prepared, frees its
     * AudioTrack, EGL surface and context, texture, frame drawer and music player, and then
     * returns to INIT.
     */
    @Override
    public synchronized void release() {
        stop();
        Logger.debug(TAG, "Release");
        if (state != PlayState.PREPARE) {
            return;
        }
        if (hasAudio) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        if (hasVideo) {
            if (eglSurface != null) {
                glRenderer.releaseSurface(eglSurface);
                glRenderer.release();
            }
            if (textureHolder != null) {
                textureHolder.release();
            }
            if (frameDrawer != null) {
                frameDrawer.release();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.release();
            bgMusicPlayer = null;
        }
        state = PlayState.INIT;
    }

    /**
     * Applies only with a video track and replaces any clip range. The range's mode is taken as a
     * percent of the video duration for its start: with 10,000,000 µs and mode 30 the start is
     * 3,000,000 µs.
     */
    @Override
    public synchronized void setTrimRange(TimeRemapper trimRange) {
        if (hasVideo) {
            clipRange = null;
            int progress = trimRange.getMode();
            long startTimeUs = durationUs * progress / 100;
            trimRange.setStart(startTimeUs);
            trimRange.setTotalDuration(durationUs);
            // A chunk duration over 50 ms keeps the range; while playing or paused, video then
            // seeks to the source start and audio to that start remapped to output time. A shorter
            // one makes both seek to the start, and the range is dropped.
            if (trimRange.getChunkDuration() > 50 * 1000) {
                if (state == PlayState.PLAY || state == PlayState.PAUSE) {
                    long outputTimeUs = trimRange.remap(startTimeUs);
                    seekVideoOnly(trimRange.getStart());
                    seekAudioOnly(outputTimeUs);
                    lastPositionUs = outputTimeUs;
                }
                this.trimRange = trimRange;
            } else {
                if (state == PlayState.PLAY || state == PlayState.PAUSE) {
                    seekVideoOnly(trimRange.getStart());
                    seekAudioOnly(trimRange.getStart());
                }
                this.trimRange = null;
            }
        }
    }

    @Override
    public synchronized TimeRemapper getTrimRange() {
        return trimRange;
    }

    /**
     * Applies only with a video track and replaces any trim range. The start is the index as a
     * percent of the duration, moved to a key frame time from MediaUtil, and kept as computed if
     * that lookup throws.
     */
    @Override
    public synchronized void setClipRange(SpeedSegment clipRange) {
        if (hasVideo) {
            trimRange = null;
            int progress = clipRange.getIndex();
            long startTimeUs = durationUs * progress / 100;
            try {
                startTimeUs = MediaUtil.getKeyFramePts(sourcePath, startTimeUs);
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            clipRange.setStartTime(startTimeUs);
            if (state == PlayState.PLAY || state == PlayState.PAUSE) {
                seekVideoOnly(clipRange.getStartTime());
                seekAudioOnly(clipRange.getStartTime());
            }
            // A clip reaching the end of the video is not kept, although the seek above still
            // happened. With 10 s of video and a 9 s start, an adjusted duration of 1 s or more
            // clears it.
            if (startTimeUs + clipRange.getAdjustedDuration() >= durationUs) {
                this.clipRange = null;
            } else {
                clipRange.resetRepeat();
                this.clipRange = clipRange;
            }
        }
    }

    @Override
    public synchronized SpeedSegment getClipRange() {
        return clipRange;
    }

    @Override
    public synchronized void setEffectConfig(EffectConfig2 config) {
        effectManager.setTimeline(config);
    }

    @Override
    public EffectConfig2 getFilterChain() {
        if (effectManager != null) {
            return effectManager.getTimeline();
        }
        return null;
    }

    /**
     * Channel counts other than 1 and 2 fall back to mono. The minimum buffer is queried at no
     * less than 44100 Hz, while the track itself uses the real rate. If the query returns 0 or an
     * error, the size is 100 ms of 16-bit PCM, e.g. 44100 × 2 channels × 2 bytes / 10 = 17,640
     * bytes.
     */
    private void createAudioTrack(int channel, int sampleRate) {
        int channelConfig;
        if (channel == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channel == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        int fixSampleRate = 44100;
        if (sampleRate > 44100) {
            fixSampleRate = sampleRate;
        }
        int minSize = AudioTrack.getMinBufferSize(fixSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) {
            minSize = fixSampleRate * channel * 2 * 100 / 1000;
        }
        audioBufferSize = minSize;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC
                , sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(audioVolume, audioVolume);
    }

    /**
     * Builds SoundTouch from the current speed, pitch and tempo; its caller,
     * onOutputFormatChanged, then runs init and reapplies the speed.
     */
    private void createSoundTouch(int channel, int sampleRate) {
        soundTouch = new com.garbeto.media.shortvideo.audio.SoundTouch(0, channel
                , sampleRate, 2
                , speed, pitch);
        soundTouch.setTempo(tempo);
    }

    /**
     * With speed, pitch and tempo all at 1, the PCM goes straight to the track in pieces of at
     * most audioBufferSize. For example, 10,000 bytes with a 4096-byte buffer are written as 4096,
     * 4096 and 1808, and writes are skipped once the track is stopped. Otherwise the bytes go
     * through SoundTouch, and all the output it has ready is drained before returning.
     */
    private void writeAudio(byte[] data) {
        if (pitch == 1 && tempo == 1 && speed == 1) {
            int bufferSize = audioBufferSize;
            int offset = 0;
            int advice = data.length;
            do {
                int size = advice > bufferSize ? bufferSize : advice;
                if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.write(data, offset, size);
                }
                offset += size;
                advice -= size;
            } while (advice > 0);
        } else {
            if (soundTouch != null) {
                soundTouch.putBytes(data);
            }
            if (audioBuffer == null) {
                audioBuffer = new byte[audioBufferSize];
            }
            int numSamples = 0;
            if (soundTouch != null) {
                numSamples = soundTouch.receiveBytes(audioBuffer);
            }
            while (numSamples > 0) {
                if (audioTrack != null) {
                    audioTrack.write(audioBuffer, 0, numSamples);
                }
                if (soundTouch != null) {
                    numSamples = soundTouch.receiveBytes(audioBuffer);
                }
            }
        }
    }

    /**
     * Decides whether a decoded frame is drawn. It turns the frame's time into output time through
     * the trim or clip range and then compares it with the clock: late frames are dropped, and
     * frames ahead wait in throttle for the gap.
     */
    private boolean shouldRenderFrame(MediaCodec.BufferInfo info) {
        // Music heard up to its end time goes on from its start time; audioDecodeCallback keeps
        // the clock going on across that seek.
        if (hasBgMusic && bgMusicPlayer != null && bgMusicEndUs > bgMusicStartUs
                && bgMusicPlayer.getCurrentTimeUs() >= bgMusicEndUs * 1000) {
            bgMusicLooped = true;
            bgMusicPlayer.seekTo((int) bgMusicStartUs);
        }
        long time = info.presentationTimeUs;
        if (trimRange != null) {
            time = trimRange.remap(time);
        } else if (clipRange != null) {
            // A frame at or past the clip end while repeats remain rewinds video and music, and
            // that frame itself is dropped.
            if (time >= clipRange.getEndTime() && !clipRange.isRepeatFinished()) {
                clipRange.incrementRepeat();
                seekVideoAndMusic(clipRange.getStartTime());
                lastPositionUs = clipRange.mapToOutputTime(clipRange.getStartTime());
                return false;
            }
            time = clipRange.mapToOutputTime(time);
        } else if (speed != 1) {
            time -= currentTimeUs;
            if (time < 0)
                return false;
            if (time > 10 * 1000 && time < 200 * 1000) {
                throttle(time / 1000);
            }
            return true;
        }
        lastFrameTimeUs = time;
        long nowNs = System.nanoTime();
        long frameNs = time - lastPositionUs;
        long nowUs = (nowNs - startNanos) / 1000;
        // needed is the frame's lead over the clock in whole milliseconds, truncated toward zero.
        // A frame at 1,040,000 µs with the clock at 1,000,000 waits up to 40 ms, one at 980,000 is
        // dropped, and one only 500 µs behind gives 0 and is drawn.
        long needed = (lastFrameTimeUs - currentTimeUs) / 1000;
        if (frameNs == 0) {
            return true;
        }
        if (needed < 0) {
            return false;
        } else if (needed == 0) {
            return true;
        }
        // hold the frame until the audio clock catches up
        throttle(needed);
        return true;
    }

    /**
     * millis must be positive, since a wait of 0 has no time limit; both calls in
     * shouldRenderFrame pass at least 1. notifyWaiters ends the wait early, and an interrupt is
     * only printed.
     */
    private void throttle(long millis) {
        synchronized (pauseLock) {
            try {
                pauseLock.wait(millis);
            } catch (InterruptedException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    private void notifyWaiters() {
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * Moves only the source's audio and, when the source has audio, sets the clock to timeUs;
     * music stays where it is.
     */
    private void seekAudioOnly(long timeUs) {
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.seekTo(timeUs);
            }
            updateTime(timeUs);
        }
    }

    /**
     * Like seekAudioOnly but through the decoder's directSeekTo, and it also moves the music to
     * the matching point of its loop.
     */
    private void seekAudioAndMusic(long timeUs) {
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.directSeekTo(timeUs);
            }
            updateTime(timeUs);
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            seekBgMusic(timeUs);
        }
    }

    /**
     * Wakes any frame held in throttle, then resets the pacing origin to timeUs so that a frame at
     * that time is drawn at once.
     */
    private void seekVideoOnly(long timeUs) {
        if (hasVideo) {
            notifyWaiters();
            if (videoDecoder != null) {
                videoDecoder.seekTo(timeUs);
            }
            startNanos = System.nanoTime();
            lastPositionUs = timeUs;
        }
    }

    /**
     * Used for clip rewinds and for loops of a video-only source. It moves video with directSeekTo
     * and always sends the music back to its start time, whatever timeUs is.
     */
    private void seekVideoAndMusic(long timeUs) {
        if (hasVideo) {
            if (videoDecoder != null) {
                videoDecoder.directSeekTo(timeUs);
            }
            startNanos = System.nanoTime();
            lastPositionUs = timeUs;
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            seekBgMusic(0);
        }
    }

    /**
     * Puts the music where playback time timeUs falls in it: that far past its start time, wrapped
     * over the span up to its end time when that end is after the start. With 1000 to 3000 ms,
     * 5,000,000 µs puts it at 2000 ms, and the 4,000,000 µs of whole passes before it go to
     * bgMusicLoopUs.
     */
    private void seekBgMusic(long timeUs) {
        long positionMs = timeUs / 1000;
        long loopMs = bgMusicEndUs - bgMusicStartUs;
        bgMusicLoopUs = loopMs > 0 ? positionMs / loopMs * loopMs * 1000 : 0;
        bgMusicLooped = false;
        bgMusicPlayer.seekTo((int) (bgMusicStartUs + (loopMs > 0 ? positionMs % loopMs : positionMs)));
    }

    /**
     * Loads the filter image for the type from assets, or clears it for NONE. Once the renderer
     * exists, the change is made under renderLock with the EGL context current; before that,
     * prepare picks it up.
     */
    @Override
    public void setFilter(Context context, FilterType filterType) {
        if (filterType != FilterType.NONE) {
            filterBitmap = FileUtil.getImageFromAssetsFile(context, filterType.getPath());
        } else {
            filterBitmap = null;
        }
        if (encoderSurfaceRenderer != null) {
            renderLock.lock();
            glRenderer.makeCurrent(eglSurface);
            encoderSurfaceRenderer.setFilterBitmap(filterBitmap);
            glRenderer.releaseCurrent();
            renderLock.unlock();
        }
    }

    /**
     * A non-null path only records the music, because the player is built in prepare, so music set
     * afterwards plays from the next prepare. A null path turns music off and releases any player
     * at once.
     */
    @Override
    public void setBgMusic(String path, long startUs, long endUs) {
        Logger.debug(TAG, "setBgMusic bg music");
        if (path != null) {
            hasBgMusic = true;
            bgMusicPath = path;
            bgMusicStartUs = startUs;
            bgMusicEndUs = endUs;
        } else {
            hasBgMusic = false;
            bgMusicPath = null;
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
    }

    /**
     * Kept for tracks built later and applied to the current one; an error from the track is only
     * logged.
     */
    @Override
    public void setVolume(float volume) {
        audioVolume = volume;
        if (audioTrack != null) {
            try {
                audioTrack.setStereoVolume(volume, volume);
            } catch (Exception e) {
                Logger.error(TAG, "error:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void setBgMusicVolume(float volume) {
        bgMusicVolume = volume;
        if (bgMusicPlayer != null) {
            try {
                bgMusicPlayer.setVolume(volume);
            } catch (Exception e) {
                Logger.error(TAG, "error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * A value other than 1 also sends writeAudio down the SoundTouch path and, with no trim or
     * clip range, puts video pacing on its speed branch in shouldRenderFrame.
     */
    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        if (soundTouch != null) {
            soundTouch.setSpeed(this.speed);
        }
    }

    /**
     * Drives the playback clock from the background music decoder, offset by the music start and
     * by the passes it has made over its end time.
     */
    private DecodeListener audioDecodeCallback = new DecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
            if (bgMusicLooped && bufferInfo.presentationTimeUs < bgMusicEndUs * 1000) {
                bgMusicLooped = false;
                bgMusicLoopUs += (bgMusicEndUs - bgMusicStartUs) * 1000;
            }
            // With music from 1000 to 3000 ms, after one pass a buffer at 1,500,000 µs sets the
            // clock to 1,500,000 − 1,000,000 + 2,000,000 = 2,500,000 µs.
            updateTime(bufferInfo.presentationTimeUs - bgMusicStartUs * 1000 + bgMusicLoopUs);
        }

        @Override
        public void onDecodeFinished(boolean success) {

        }

        @Override
        public void onAudioFormatChanged(MediaFormat outputFormatChangedFormat) {

        }
    };

    private AudioDecoder.DecodeListener audioDecodeListener = new AudioDecoder.DecodeListener() {
        @Override
        public void onOutputBuffer(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
            // Buffers timed before the clock are neither played nor counted.
            if (bufferInfo.presentationTimeUs < currentTimeUs)
                return;
            ((Buffer) outputBuffer).position(bufferInfo.offset);
            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
            if (audioChunk == null || audioChunk.length != bufferInfo.size) {
                audioChunk = new byte[bufferInfo.size];
            }
            outputBuffer.get(audioChunk);
            writeAudio(audioChunk);
            long time = bufferInfo.presentationTimeUs;
            // With music set, the music decoder owns the clock, and this audio only plays.
            if (!hasBgMusic) {
                updateTime(time);
            }
            // Progress is measured over the video duration, so 2,500,000 µs of a 10,000,000 µs
            // video reports 0.25; with no duration, nothing is reported.
            if (progressListener != null && durationUs != 0) {
                double progress = (double) time / durationUs;
                progressListener.onProgress(progress);
            }
        }

        // Rebuilds the AudioTrack and SoundTouch for the decoder's actual rate and channel count,
        // starts playback on the new track and reapplies the speed.
        @Override
        public void onOutputFormatChanged(MediaFormat outputFormatChangedFormat) {
            int sampleRate = outputFormatChangedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = outputFormatChangedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception e) {
                    Log.e(TAG, "error:" + Log.getStackTraceString(e));
                }
            }
            createAudioTrack(channels, sampleRate);
            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (Exception e) {
                    Log.e(TAG, "error:" + Log.getStackTraceString(e));
                }
            }
            if (soundTouch != null) {
                soundTouch.clear();
                soundTouch.release();
            }
            createSoundTouch(channels, sampleRate);
            if (soundTouch != null) {
                soundTouch.init();
                soundTouch.setSpeed(speed);
            }
        }

        // At the end of the audio, playback wraps to 0: clip repeats reset, audio and music
        // rewind, video rewinds, and the completion listener is told.
        @Override
        public void onDecodeFinished(boolean success) {
            Logger.debug(TAG, "音频解码结束");
            if (hasAudio) {
                if (clipRange != null) {
                    clipRange.resetRepeat();
                }
                seekAudioAndMusic(0);
                seekVideoOnly(0);

                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        }
    };

    private FrameDecoder.FrameListener videoDecodeListener
            = new FrameDecoder.FrameListener() {
        // A frame that ends a seekTo wait is drawn at once, and any other frame goes through
        // shouldRenderFrame first. Drawing makes the EGL context current under renderLock and
        // latches the decoded image. It then draws that image to the frame drawer's texture, runs
        // the effects at the frame's source time, draws to the window with the filter, stamps the
        // presentation time in nanoseconds and swaps.
        @Override
        public void onFrameDecoded(MediaCodec.BufferInfo bufferInfo) {
            boolean seekFrame;
            synchronized (seekPending) {
                seekFrame = seekPending.get();
                if (seekFrame) {
                    lastFrameTimeUs = bufferInfo.presentationTimeUs;
                    seekPending.set(false);
                    seekPending.notifyAll();
                }
            }
            if (!seekFrame && !shouldRenderFrame(bufferInfo)) {
                return;
            }
            renderLock.lock();
            glRenderer.makeCurrent(eglSurface);
            textureHolder.updateTexImage(transformMatrix);
            frameDrawer.draw(transformMatrix);
            int drawSourceTexture = frameDrawer.getOutputTexture();
            if (effectManager != null){
                drawSourceTexture = effectManager.process(frameDrawer.getWidth(), frameDrawer.getHeight(),
                        drawSourceTexture, bufferInfo.presentationTimeUs);
            }
            encoderSurfaceRenderer.setTexture(drawSourceTexture);
            encoderSurfaceRenderer.draw();
            glRenderer.setPresentationTime(eglSurface, bufferInfo.presentationTimeUs * 1000);
            glRenderer.swapBuffers(eglSurface);
            glRenderer.releaseCurrent();
            renderLock.unlock();

            // Without an audio track, progress comes from the video frames instead.
            if (!hasAudio) {
                if (progressListener != null && durationUs != 0) {
                    double progress = (double) bufferInfo.presentationTimeUs / durationUs;
                    progressListener.onProgress(progress);
                }
            }
        }

        // When video is the only track, its end wraps everything to 0 and signals completion; in
        // every case a seekTo that is still waiting is released.
        @Override
        public void onDecodeFinished(boolean success) {
            Logger.debug(TAG, "视频解码结束");
            if (!hasAudio) {
                if (clipRange != null) {
                    clipRange.resetRepeat();
                }
                seekVideoAndMusic(0);
                seekAudioOnly(0);

                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
            synchronized (seekPending) {
                if (seekPending.get()) {
                    seekPending.set(false);
                    seekPending.notifyAll();
                }
            }
        }
    };

    /**
     * Sets the clock and moves the filter chain to the same time in whole milliseconds, e.g.
     * 1,234,567 µs to 1234.
     */
    private void updateTime(long timeUs) {
        currentTimeUs = timeUs;
        if (filterChain != null) {
            filterChain.seekAll((long) (timeUs / 1000.0));		}
    }
}
