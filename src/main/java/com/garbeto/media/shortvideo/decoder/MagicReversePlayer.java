/*
 * Plays one media file with video and audio on separate paths. Video is decoded by a SampleDecoder
 * into a GL texture and passed through the effect controller and filter renderer onto the caller's
 * surface; audio is decoded by an AudioDecoder into an AudioTrack, and an optional looping
 * MediaPlayer adds background music. prepare opens one extractor per track and builds the EGL
 * context, codecs, renderers and AudioTrack. start launches the decoder and a RenderThread, and
 * the first onLoop callback starts audio and the playback clock. onTimeUpdate copies each decoded
 * frame into its own texture at the head of pendingFrames. onLoop moves that batch into the
 * bounded frameQueue, so each batch arrives in the reverse of its decode order. RenderThread draws
 * each frame when its timestamp falls due. glLock serialises use of the one EGL context across
 * these threads.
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
import android.media.MediaPlayer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.gl.FilterRenderer;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectController;
import com.garbeto.media.transition.EffectTransition;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(18)
public class MagicReversePlayer implements AudioDecoder.DecodeListener, Player, SampleDecoder.DecodeCallback {
    private FrameFilter callback;
    private CompletionListener completionListener;
    private ProgressListener progressListener;
    private String path;
    /**
     * Set by setBgMusic and read by prepare, so the music player is created only if the path was
     * given before prepare.
     */
    private boolean hasBgMusic;
    private boolean hasVideo;
    private boolean hasAudio;
    private Surface surface;

    private SampleDecoder videoDecoder;
    private AudioDecoder audioDecoder;
    private AudioTrack audioTrack;
    private int audioBufferSize;
    /**
     * Reused across audio callbacks while the buffer size stays the same.
     */
    private byte[] pcmBuffer;
    private long videoDurationUs;
    private long audioDurationUs;
    private RenderThread renderThread;
    private EglContextManager glRenderer;
    private GlRenderer textureHolder;
    private FilterRenderer filterRender;
    private FrameDrawer effectRender;
    private Bitmap filterBitmap;
    private EGLSurface eglSurface;
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Clock origin for video sync; processVideoSync compares (pts - pausedOffsetUs) with the time
     * elapsed since this value.
     */
    private long startNanos;
    /**
     * Timestamp of the last audio buffer written; getPosition reports it in milliseconds, and
     * older audio buffers are dropped against it.
     */
    private long lastPtsUs;
    /**
     * Timestamp of the frame the render thread is syncing; pause copies it into pausedOffsetUs.
     */
    private long currentPtsUs;
    /**
     * Used only for the timed wait in waitFor; nothing in this class notifies it, so a wait ends
     * on timeout or interrupt.
     */
    private final Object waitLock = new Object();
    private long pausedOffsetUs;
    /**
     * Held whenever a thread makes the shared EGL context current, so decoder callbacks, setFilter
     * and the render thread never use it at the same time.
     */
    private ReentrantLock glLock = new ReentrantLock();

    private PlayerState state = PlayerState.INIT;
    private int errorCode = 0;

    private Context context;
    private EffectController effectManager;
    private final float[] mvpMatrix = GlMatrix.createMatrix();
    private final float[] texMatrix = GlMatrix.createMatrix();
    private float audioVolume = 1.0f;
    private float bgVolume = 1.0f;
    private long bgMusicStartMs;
    private long bgMusicEndMs;
    private String bgMusicPath;
    private MediaPlayer bgMusicPlayer;
    /**
     * Bounded to 50 frames; put in onLoop blocks the calling thread until the render thread takes
     * a frame.
     */
    private LinkedBlockingQueue<TextureFrame> frameQueue = new LinkedBlockingQueue<>(50);
    private LinkedList<TextureFrame> pendingFrames = new LinkedList<>();
    /**
     * Set by stop and cleared by start; while true the render thread loops without taking frames.
     */
    private boolean stopped = false;

    public MagicReversePlayer(Context context) {
        this.context = context;
        this.effectManager = new EffectController(context);
    }

    @Override
    public void setCallback(FrameFilter callback) {
        this.callback = callback;
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public long getPosition() {
        return lastPtsUs / 1000L;
    }

    @Override
    public void setTransition(EmptyMarker transition) {
        if (transition instanceof EffectTransition) {
            EffectTransition effectTransition = (EffectTransition) transition;
            bindSource(effectTransition.getSource());
        }
    }

    private void bindSource(EmptyMarker source) {
        effectManager.bindSource(source);
    }

    @Override
    public void setSourcePath(String path) {
        this.path = path;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        if (filterRender != null) {
            filterRender.setOutputSize(this.surfaceWidth, this.surfaceHeight);
        }
    }

    @Override
    public synchronized void prepare() {
        Logger.debug("MagicReversePlayer", "Prepare");
        errorCode = 0;
        int vindex = -1;
        int aindex = -1;
        CodecWrapper vcodec;
        CodecWrapper acodec;
        MediaExtractor vextractor = null;
        MediaExtractor aextractor = null;
        try {
            // Audio and video each get their own extractor so both tracks can be read
            // independently; a failure here only leaves hasAudio false.
            aextractor = MediaUtil.createExtractor(path);
            aindex = MediaUtil.getAndSelectAudioTrackIndex(aextractor);
            if (aindex != -1) {
                hasAudio = true;
            } else {
                aextractor.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            vextractor = MediaUtil.createExtractor(path);
            vindex = MediaUtil.getAndSelectVideoTrackIndex(vextractor);
            if (vindex != -1) {
                hasVideo = true;
            } else {
                vextractor.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Error code 1: neither track was found, so state stays INIT and start reports the code.
        if (vindex == -1 && aindex == -1) {
            Logger.debug("MagicReversePlayer", "Prepare fail, no track");
            errorCode = 1;
            return;
        }

        if (hasVideo) {
            MediaFormat format = vextractor.getTrackFormat(vindex);
            videoWidth = format.getInteger("width");
            videoHeight = format.getInteger("height");
            // A 90 or 270 degree rotation swaps the sizes so they match the displayed picture; for
            // example, 1920x1080 with rotation 90 becomes 1080x1920.
            if (format.containsKey("rotation-degrees")) {
                int rotation = format.getInteger("rotation-degrees");
                if (rotation == 90 || rotation == 270) {
                    videoWidth = format.getInteger("height");
                    videoHeight = format.getInteger("width");
                }
            }
            videoDurationUs = format.getLong("durationUs");
            // The context is bound to the caller's surface and made current only for setup; it is
            // released again before the decoder exists so other threads can take it.
            glRenderer = new EglContextManager();
            eglSurface = glRenderer.createWindowSurface(surface);
            glRenderer.makeCurrent(eglSurface);
            textureHolder = new GlRenderer();
            try {
                // The decoder renders into GlRenderer's surface, so each decoded frame turns up as
                // a GL texture instead of a byte buffer.
                vcodec = CodecFactory.createDecoderWithSurface(format, textureHolder.getSurface());
            } catch (IOException e) {
                e.printStackTrace();
                Logger.debug("MagicReversePlayer", "Prepare fail, can not init video decode MediaCodec");
                // Error code 2: everything built so far is released, including the audio
                // extractor.
                errorCode = 2;
                textureHolder.getSurface().release();
                glRenderer.releaseCurrent();
                glRenderer.releaseSurface(eglSurface);
                glRenderer.release();
                vextractor.release();
                if (aindex != -1) {
                    aextractor.release();
                }
                return;
            }
            filterRender = new FilterRenderer();
            filterRender.setInputSize(videoWidth, videoHeight);
            // The output size is applied here only if setSurfaceSize already ran; later calls
            // forward it directly.
            if (surfaceWidth != 0 && surfaceHeight != 0) {
                filterRender.setOutputSize(surfaceWidth, surfaceHeight);
            }
            filterRender.setFilterBitmap(filterBitmap);
            filterRender.init();

            effectRender = new FrameDrawer();
            effectRender.setSourceTexture(textureHolder.getTextureId());
            effectRender.setSize(videoWidth, videoHeight);

            effectManager.setSize(videoWidth, videoHeight);
            glRenderer.releaseCurrent();

            // The decoder reports back through onTimeUpdate, onLoop and onFinished on this object.
            videoDecoder = new SampleDecoder(vextractor, vcodec, videoDurationUs);
            videoDecoder.setCallback(this);
        }
        if (hasAudio) {
            MediaFormat format = aextractor.getTrackFormat(aindex);
            if (format.containsKey("durationUs")) {
                audioDurationUs = format.getLong("durationUs");
            } else {
                Logger.error("MagicReversePlayer", "no audio duration!");
            }
            try {
                // No surface is passed, so decoded audio arrives as byte buffers through
                // onOutputBuffer.
                acodec = CodecFactory.createDecoderWithSurface(format, null);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("MagicReversePlayer", "Prepare fail, can not init video decode MediaCodec");
                // Error code 3 returns before state becomes PREPARE, so start reports this code
                // instead of playing.
                errorCode = 3;
                return;
            }

            int sample = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Sized from the container's track format; onOutputFormatChanged replaces it once the
            // decoder reports its real output format.
            createAudioTrack(channelCount, sample);
            audioDecoder = new AudioDecoder(aextractor, acodec);
            audioDecoder.setListener(this);
        }
        if (hasBgMusic) {
            Logger.debug("MagicReversePlayer", "prepare bg music");
            bgMusicPlayer = new MediaPlayer();
            try {
                bgMusicPlayer.setLooping(true);
                bgMusicPlayer.setDataSource(bgMusicPath);
                bgMusicPlayer.setVolume(bgVolume, bgVolume);
                bgMusicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        state = PlayerState.PREPARE;
    }// prepare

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

    private void createAudioTrack(int numChannel, int sampleRate) {
        int channelConfig;
        // Layouts other than one or two channels fall back to mono.
        switch (numChannel) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            default:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
        }

        // The raised rate is used only to size the buffer; the track itself plays at the given
        // sampleRate.
        final int internalSampleRate = sampleRate > 44100 ? sampleRate : 44100;
        audioBufferSize = AudioTrack.getMinBufferSize(internalSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (audioBufferSize <= 0) {
            // Fallback of 100 ms of 16-bit PCM: for 44100 Hz stereo, 44100 * 2 * 2 * 100 / 1000 =
            // 17640 bytes.
            audioBufferSize = internalSampleRate * numChannel * 2 * 100 / 1000;
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
        // Applies any volume set before this track existed.
        audioTrack.setStereoVolume(audioVolume, audioVolume);
    }

    @Override
    public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo audioInfo) {
        // Keeps written audio in nondecreasing timestamp order by dropping buffers older than the
        // last one played.
        if (audioInfo.presentationTimeUs < lastPtsUs) {
            return;
        }
        // Limits the read to the valid region, so get fills pcmBuffer with exactly audioInfo.size
        // bytes.
        buffer.position(audioInfo.offset);
        buffer.limit(audioInfo.offset + audioInfo.size);

        if (pcmBuffer == null || pcmBuffer.length != audioInfo.size) {
            pcmBuffer = new byte[audioInfo.size];
        }
        buffer.get(pcmBuffer);
        writeAudio(pcmBuffer);
        lastPtsUs = audioInfo.presentationTimeUs;
        if (progressListener != null) {
            // Audio progress counts down against the video duration; for example, 2,500,000 us of
            // 10,000,000 us gives 0.75.
            double progress = 1.0 - (double) lastPtsUs / videoDurationUs;
            progressListener.onProgress(progress);
        }
    }

    private void writeAudio(byte[] data) {
        int offset = 0;
        int len = data.length;
        do {
            // Writes in chunks of at most audioBufferSize; 40000 bytes with a 17640-byte buffer go
            // out as 17640, 17640 and 4720.
            int count = len > audioBufferSize ? audioBufferSize : len;
            // A stopped or missing track skips the write, but the offset still advances so the
            // loop ends.
            if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.write(data, offset, count);
            }
            offset += count;
            len -= count;
        } while (len > 0);
    }

    @Override
    public void onDecodeFinished(boolean render) {
        Logger.debug("LfMedia", "音频解码结束");
        // With an audio track, completion comes from the end of audio; onFinished covers the
        // video-only case, so only one of them reports.
        if (hasAudio && completionListener != null) {
            completionListener.onCompletion();
        }
    }

    @Override
    public void onOutputFormatChanged(MediaFormat mediaChangedFormat) {
        int outChannels = mediaChangedFormat.getInteger("channel-count");
        int outSampleRate = mediaChangedFormat.getInteger("sample-rate");
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Logger.error("MagicReversePlayer", "error:" + Log.getStackTraceString(e));
            }
        }
        // Rebuilds the track to match the decoder's actual channel count and rate, then starts it
        // at once, since playback may already be running.
        createAudioTrack(outChannels, outSampleRate);

        if (audioTrack != null) {
            try {
                audioTrack.play();
            } catch (Exception e) {
                Logger.error("MagicReversePlayer", "error:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onTimeUpdate(long pts) {
        // No effect renderer means video was never prepared, so there is no texture to copy.
        if(effectRender == null) {
            return;
        }
        int textureId;
        glLock.lock();
        glRenderer.makeCurrent(eglSurface);
        // Latches the newest decoded frame into the external texture and writes its transform into
        // mvpMatrix.
        textureHolder.updateTexImage(mvpMatrix);
        // Copies the frame into a separate texture so the decoder's surface can take the next
        // frame; the render thread recycles this copy after use.
        textureId = effectRender.copyTexture(mvpMatrix);
        Logger.debug("DebugEffectEditor" , "EffectDebug copyTexture  textureId :" + textureId + " pts: " + pts);
        glRenderer.releaseCurrent();
        glLock.unlock();
        TextureFrame textureFrame = new TextureFrame();
        textureFrame.timestampUs = pts;
        textureFrame.textureId = textureId;
        Logger.debug("MagicReversePlayer", "onFrameProvide add a textureFrame id is " + textureFrame.textureId);
        // Inserted at the head, so the batch is reversed when onLoop later moves it in list order.
        pendingFrames.add(0, textureFrame);
    }

    @Override
    public void onLoop() {
        // The first loop callback after start moves START to PLAY: audio and music start and the
        // video clock is reset to now.
        if (state == PlayerState.START) {
            if (hasAudio) {
                // The track plays before the decoder thread starts, which may replace it on a
                // format change.
                if (audioTrack != null) {
                    audioTrack.play();
                }
                if (audioDecoder != null) {
                    audioDecoder.start();
                }
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                Logger.debug("MagicReversePlayer", "start bg music");
                bgMusicPlayer.start();
                // Seeks after starting so the music begins at its configured start time.
                bgMusicPlayer.seekTo((int) bgMusicStartMs);
            }
            state = PlayerState.PLAY;
            startNanos = System.nanoTime();
            pausedOffsetUs = 0;
            lastPtsUs = 0;
        }

        for (TextureFrame textureFrame : pendingFrames) {
            try {
                // Blocks while 50 frames wait in the queue, which holds the decoder's callback
                // thread back until the renderer catches up.
                frameQueue.put(textureFrame);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        pendingFrames.clear();
    }

    @Override
    public void onFinished() {
        Logger.debug("LfMedia", "视频解码结束");
        if (!hasAudio) {
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    }

    private void releaseTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
    }

    // Waits until the frame is due; returns false when the frame is already late.
    private boolean processVideoSync(long ptsUs) throws InterruptedException {
        currentPtsUs = ptsUs;
        long elapsedNanos = System.nanoTime();
        // Example: pts 3,000,000 us, pausedOffsetUs 1,000,000 us and 1.5 s since startNanos give
        // remainUs 500,000 and waitTime 500 ms.
        long remainUs = ptsUs - pausedOffsetUs - (elapsedNanos - startNanos) / 1000L;
        long waitTime = remainUs / 1000L;
        Logger.debug("DebugEffectEditor", "EffectDebug processVideoSyn" + " pts: " + ptsUs + " waitTime : " + waitTime);
        // A frame exactly at the clock origin is drawn at once without checking elapsed time.
        if (ptsUs - pausedOffsetUs == 0) {
            return true;
        }
        // A negative wait means the frame is late; the render thread skips drawing it but still
        // recycles its texture.
        if (waitTime < 0) {
            return false;
        }
        if (waitTime == 0) {
            return true;
        }

        waitFor(waitTime);
        return true;
    }

    private void waitFor(long time) throws InterruptedException {
        synchronized (waitLock) {
            waitLock.wait(time);
        }
    }

    @Override
    public synchronized void start() {
        Logger.debug("MagicReversePlayer", "Start");
        stopped = false;
        // A stored prepare error is reported through the callback and nothing starts.
        if (errorCode != 0) {
            if (callback != null) {
                callback.accept(errorCode);
            }
            return;
        }

        if (state != PlayerState.PREPARE) {
            if (callback != null) {
                // Code 4 reports a start from any state other than PREPARE.
                callback.accept(4);
            }
            return;
        }

        state = PlayerState.START;
        if (hasVideo) {
            if (videoDecoder != null) {
                videoDecoder.start();
            }
            // Any earlier render thread is told to shut down before a fresh one replaces it.
            if (renderThread != null) {
                renderThread.shutdown();
            }
            renderThread = new RenderThread();
            renderThread.start();
        } else {
            // Without video there is no decoder loop, so audio is started here.
            onLoop();
        }
    }//start

    @Override
    public synchronized void pause() {
        Logger.debug("MagicReversePlayer", "Pause");
        if (state != PlayerState.PLAY) {
            return;
        }

        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.pause();
            }
            if (audioTrack != null) {
                // Pausing then flushing drops audio already written but not yet played.
                audioTrack.pause();
                audioTrack.flush();
            }
        }

        if (hasVideo) {
            if (videoDecoder != null) {
                videoDecoder.pause();
            }
            if (renderThread != null) {
                renderThread.pause();
            }

            // Rebases the video clock: the last synced pts becomes the offset and now becomes the
            // origin, so later frames are timed from this point.
            startNanos = System.nanoTime();
            pausedOffsetUs = currentPtsUs;
        }

        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.pause();
        }

        state = PlayerState.PAUSE;
    }//pause

    @Override
    public synchronized void stop() {
        Logger.debug("MagicReversePlayer", "Stop");
        // Only a started, playing or paused player has anything to stop.
        if (state != PlayerState.PLAY && state != PlayerState.PAUSE && state != PlayerState.START) {
            return;
        }
        // Set before the threads stop so the render thread stops taking frames.
        stopped = true;
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.stop();
            }
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.stop();
                }
            }
        }

        if (hasVideo) {
            if (videoDecoder != null) {
                // Detaching the callback first keeps late decoder callbacks from reaching this
                // player while it stops.
                videoDecoder.setCallback(null);
                videoDecoder.stop();
            }
            Logger.debug("MagicReversePlayer", "Decode Stop");
            // shutdown interrupts a blocked take or timed wait, so the join can return.
            joinRenderThread();
            Logger.debug("MagicReversePlayer", "Render Stop");
            // Runs after the render thread has ended, so this thread can take the EGL context to
            // delete the leftover textures.
            clearFrames();
            Logger.debug("MagicReversePlayer", "Frame Clear");
        }

        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.stop();
        }

        if (effectManager != null) {
            effectManager.pause();
        }
        // Back to PREPARE, which is the state start requires.
        state = PlayerState.PREPARE;
    }

    private void joinRenderThread() {
        if (renderThread != null) {
            renderThread.shutdown();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearFrames() {
        if (frameQueue.size() > 0) {
            // glDeleteTextures needs the context current on this thread.
            glRenderer.makeCurrent(eglSurface);
            TextureFrame frame = frameQueue.poll();
            while (frame != null) {
                releaseTexture(frame.textureId);
                frame = frameQueue.poll();
            }
            glRenderer.releaseCurrent();
        }
    }

    @Override
    public void seekTo(long timeUs) {

    }

    @Override
    public synchronized void release() {
        // stop brings a running player to PREPARE first; a player that never prepared stays in
        // INIT and is left untouched.
        stop();
        Logger.debug("MagicReversePlayer", "Release");
        if (state != PlayerState.PREPARE) {
            return;
        }

        if (hasAudio && audioTrack != null) {
            audioTrack.release();
        }

        if (hasVideo) {
            // The EGL context is released only if prepare got as far as creating the window
            // surface.
            if (eglSurface != null) {
                glRenderer.releaseSurface(eglSurface);
                glRenderer.release();
            }
            if (textureHolder != null) {
                textureHolder.getSurface().release();
            }
            if (effectRender != null) {
                effectRender.release();
            }
        }

        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.release();
        }

        state = PlayerState.INIT;
    }

    @Override
    public void setFilter(Context context, FilterType filterType) {
        if (filterType != FilterType.NONE) {
            // The bitmap is kept so a later prepare applies it; if the renderer already exists it
            // is swapped now, with the context held under glLock.
            filterBitmap = FileUtil.getImageFromAssetsFile(context, filterType.getPath());
        } else {
            filterBitmap = null;
        }
        if (filterRender != null) {
            glLock.lock();
            glRenderer.makeCurrent(eglSurface);
            filterRender.setFilterBitmap(filterBitmap);
            glRenderer.releaseCurrent();
            glLock.unlock();
        }
    }

    @Override
    public void setClipRange(SpeedSegment speedSegment) {

    }

    @Override
    public void setBgMusic(String path, long startMs, long endMs) {
        Logger.debug("MagicReversePlayer", "setBgMusic bg music");
        // A null path turns music off and frees any existing player; a non-null path only records
        // settings for the next prepare.
        if (path != null) {
            hasBgMusic = true;
            bgMusicPath = path;
            bgMusicStartMs = startMs;
            bgMusicEndMs = endMs;
        } else {
            hasBgMusic = false;
            bgMusicPath = null;
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
    }

    @Override
    public void setSpeed(float speed) {

    }

    @Override
    public void setVolume(float val) {
        // Kept so createAudioTrack applies it to tracks built later.
        audioVolume = val;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(val, val);
        }
    }

    @Override
    public void setBgMusicVolume(float val) {
        bgVolume = val;
        if (bgMusicPlayer != null) {
            bgMusicPlayer.setVolume(val, val);
        }
    }

    @Override
    public void setTrimRange(TimeRemapper remapper) {

    }

    @Override
    public TimeRemapper getTrimRange() {
        return null;
    }

    @Override
    public SpeedSegment getClipRange() {
        return null;
    }

    @Override
    public void setRecordConfig(RecordConfig config) {
    }

    public interface CompletionListener {
        void onCompletion();
    }

    /**
     * START lasts from start until the first onLoop, which sets PLAY; stop returns to PREPARE and
     * release to INIT.
     */
    private enum PlayerState {
        INIT,
        PREPARE,
        START,
        PLAY,
        PAUSE
    }

    private class RenderThread extends Thread {
        /**
         * Cleared only by shutdown; the loop checks it before each frame.
         */
        private volatile boolean running = true;
        /**
         * Serves both as the pause flag and as the monitor the thread waits on.
         */
        private final AtomicBoolean pauseFlag = new AtomicBoolean();

        @Override
        public void run() {
            while (running) {
                try {
                    // While paused the thread waits on the flag's monitor; an interrupt there is
                    // swallowed and the loop condition decides whether to go on.
                    synchronized (pauseFlag) {
                        if (pauseFlag.get()) {
                            try {
                                pauseFlag.wait();
                            } catch (InterruptedException exception) {
                            }
                        }
                    }
                    if(stopped) {
                        continue;
                    }
                    // Blocks until a frame is queued; the interrupt from shutdown throws here and
                    // ends the loop.
                    TextureFrame textureFrame = frameQueue.take();
                    long pts = textureFrame.timestampUs;
                    int raw_textureid = textureFrame.textureId;
                    int textureId = textureFrame.textureId;
                    boolean drawFrame = processVideoSync(pts);
                    // Music played up to its end time goes on from its start time.
                    if (hasBgMusic && bgMusicPlayer != null && bgMusicEndMs > bgMusicStartMs
                            && bgMusicPlayer.getCurrentPosition() >= bgMusicEndMs) {
                        bgMusicPlayer.seekTo((int) bgMusicStartMs);
                    }
                    Logger.debug("DebugEffectEditor", "EffectDebug take TextureFrame" + " textureId : " + raw_textureid + " pts: " + pts + " drawFrame: " + drawFrame);
                    glLock.lock();
                    glRenderer.makeCurrent(eglSurface);
                    Logger.debug("DebugEffectEditor", "EffectDebug drawFrame is  " + drawFrame);
                    if (drawFrame) {
                        if (effectManager != null) {
                            // The effect chain may return a different texture; the filter renderer
                            // draws whichever id comes back.
                            textureId = effectManager.process(videoWidth, videoHeight, raw_textureid, pts);
                        }
                        filterRender.setTextureId(textureId);
                        Logger.debug("DebugEffectEditor", "EffectDebug true draw textureFrame id  is  " + textureId);
                        filterRender.draw();
                        // EGL presentation time is in nanoseconds, so the microsecond pts is
                        // multiplied by 1000.
                        glRenderer.setPresentationTime(eglSurface, pts * 1000);
                        glRenderer.swapBuffers(eglSurface);
                    }
                    // The copied texture is recycled whether or not it was drawn, so late frames
                    // do not leak textures.
                    effectRender.recycleTexture(raw_textureid);
                    glRenderer.releaseCurrent();
                    glLock.unlock();
                    // Video-only progress counts up; pts 4,000,000 us of 10,000,000 us gives 0.4.
                    if (!hasAudio && progressListener != null) {
                        double progress = (double) pts / videoDurationUs;
                        progressListener.onProgress(progress);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        public void pause() {
            synchronized (pauseFlag) {
                pauseFlag.set(true);
            }
        }

        public void shutdown() {
            running = false;
            // The interrupt breaks a blocked take or timed wait so the thread sees running as
            // false.
            interrupt();
        }
    }

    /**
     * Pairs a copied texture id with the video timestamp it was decoded for.
     */
    private class TextureFrame {
        long timestampUs;
        int textureId;
    }
}
