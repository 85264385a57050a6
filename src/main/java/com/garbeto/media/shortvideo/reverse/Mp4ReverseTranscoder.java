/*
 * Reverses the video track of an MP4 file and writes it with its audio into a new MP4, optionally
 * mixing in background music and applying stickers, filters and timed effects. The call order is
 * the setters, then prepare, then start, with stop optional. prepare opens separate extractors for
 * audio and video, builds the decoder, the encoder and an EGL/GL render chain, and picks either
 * encoder-surface input or pixel readback. Decoded frames are copied into textures and queued
 * newest first per GOP, then rendered and encoded at each GOP end. Encoded samples reach
 * synchronized muxer writes, are held until every present track has a format, and audio is
 * interleaved by timestamp. checkFinished releases everything once all tracks finish and posts the
 * outcome to the main thread.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.engine.EffectEngine;
import com.garbeto.media.encoder.VideoEncoderHelper;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.gl.FilterRenderer;
import com.garbeto.media.gl.FrameBuffer;
import com.garbeto.media.gl.FrameReader;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.pipeline.Chain;
import com.garbeto.media.render.DoubleFrameBuffer;
import com.garbeto.media.shortvideo.codec.AudioComposeTypes;
import com.garbeto.media.shortvideo.codec.AudioFileComposer;
import com.garbeto.media.shortvideo.codec.transcode.AudioTranscoder;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.shortvideo.effect.EffectSegment;
import com.garbeto.media.shortvideo.effect.EffectClock;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * MediaMuxer and encoder input surfaces both need API 18.
 */
@TargetApi(18)
public class Mp4ReverseTranscoder implements SurfaceTexture.OnFrameAvailableListener, AudioTranscoder.Callback, ReverseDecoder.DecodeCallback, ReverseEncoder.EncodeCallback {
    public static final String TAG = "Mp4ReverseTranscoder";
    
    /**
     * Result codes returned by prepare: NO_ERROR on success, otherwise the step that failed.
     */
    public static final int NO_ERROR = 10000;
    public static final int ERROR_PATH = 10001;
    public static final int ERROR_NO_TRACK = 10002;
    public static final int ERROR_DECODE = 10003;
    public static final int ERROR_ENCODE = 10004;
    public static final int ERROR_MUXER = 10005;

    private String sourcePath;
    private String outputPath;

    /**
     * Set true only at the very end of a successful prepare; start does nothing while it is false.
     */
    private boolean prepared;

    // video
    private boolean hasVideo;
    /**
     * Video and audio get separate extractors on the same file so each track can be read and
     * seeked independently.
     */
    private MediaExtractor videoExtractor;
    private ReverseDecoder videoReverser;
    private ReverseEncoder videoEncoder;
    private EglContextManager glCore;
    private EGLSurface eglSurface;
    /**
     * Holds the encoder's input surface in surface mode, and null in byte-buffer mode; the EGL
     * window surface renders into it.
     */
    private Surface decodeSurface;
    private FrameDrawer frameRenderer;
    /**
     * Receives decoder output as a SurfaceTexture; its texture id feeds frameRenderer, and its
     * frame callback drives waitForFrame.
     */
    private GlRenderer surfaceTextureHolder;
    /**
     * Created only when the encoder has no input surface, so EGL still has a window surface to
     * make current; frames are then read back by softFilterRenderer.
     */
    private GlRenderer fallbackTextureHolder;
    private int videoWidth, videoHeight;
    /**
     * Track duration in microseconds, used as the denominator for video progress and passed to
     * ReverseDecoder.
     */
    private long durationUs;
    private FilterRenderer filterRenderer;
    private FrameReader softFilterRenderer;
    private FrameBuffer pasterDrawer;
    private Chain movingStick;
    /**
     * Created lazily on the first GOP that has a sticker chain, sized to the source video rather
     * than the output size.
     */
    private DoubleFrameBuffer movingStickDrawer;
    private Bitmap filterBitmap;

    // audio
    private boolean hasAudio;
    private MediaExtractor audioExtractor;
    private AudioTranscoder audioEncoder;

    // 背景音
    private AudioFileComposer bgMusicPlayer;
    private EffectItem bgMusic;
    private float volume = 1.0F;

    // 滤镜
    private EffectEngine effectFilter;
    /**
     * Starts empty; hasFilterEffects turns true only through setFilterEffectList.
     */
    private EffectConfig2 filterEffectList = new EffectConfig2();
    private boolean effectFilterInitialized;
    private boolean hasFilterEffects;

    // muxer
    private MediaMuxer muxer;

    // state
    private boolean videoEncodeFinished = true;
    /**
     * These flags start true, and start sets them false; checkFinished acts only while idle is
     * false, so a run completes at most once.
     */
    private boolean videoDecodeFinished = true;
    private boolean audioFinished = true;
    private boolean idle = true;
    private boolean interrupted = false;

    // process
    private int videoProgress = 0;
    private int audioProgress = 0;

    private Context context;
    private int bitrate;

    private WeakHandler handler;
    private float[] texMatrix;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Cloned samples waiting for the muxer to start, and audio held back so it can be interleaved
     * with video by presentation time.
     */
    private LinkedList<ByteBuffer> pendingAudioBuffers;
    private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;
    private LinkedList<ByteBuffer> pendingVideoBuffers;
    private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;

    private OnTranscodeListener listener;

    private boolean muxerStarted;
    private int videoTrackIndex;
    private int audioTrackIndex;

    /**
     * Last value posted to the listener; postProgress compares new values against it.
     */
    private int lastProgress;
    /**
     * Guards frameAvailable, the one-frame handoff between onFrameAvailable and waitForFrame.
     */
    private final Object frameLock = new Object();

    private boolean frameAvailable;
    /**
     * Textures for the current GOP with the newest frame at index 0, consumed and emptied by
     * onVideoGopEnd or drainFrameQueue.
     */
    private LinkedList<FrameRecord> frameQueue; // 解码生成的帧队列
    /**
     * true when the encoder accepted surface input; it selects FilterRenderer and EGL swaps over
     * FrameReader and byte-array encoding.
     */
    private boolean surfaceSupported = false;

    /**
     * The handler uses the main looper, so every listener callback runs on the main thread; the
     * identity texMatrix is overwritten by each updateTexImage.
     */
    public Mp4ReverseTranscoder(Context context) {
        bitrate = 3000;
        handler = new WeakHandler(Looper.getMainLooper());
        this.texMatrix = GlMatrix.identityMatrix();
        frameQueue = new LinkedList<>();
        this.context = context;
    }

    /**
     * Both paths are checked only in prepare, so they must be set before it.
     */
    public void setPath(String source, String target) {
        sourcePath = source;
        outputPath = target;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setListener(OnTranscodeListener listener) {
        this.listener = listener;
    }

    /**
     * Filter bitmap, paster drawer, background music and volume are all read in prepare, so they
     * must be set before it.
     */
    public void setFilterBtm(Bitmap filter) {
        this.filterBitmap = filter;
    }

    public void setPasterDrawer(FrameBuffer pasterDrawer) {
        this.pasterDrawer = pasterDrawer;
    }

    public void setBgMusic(EffectItem bgmusic) {
        bgMusic = bgmusic;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Only a Chain is accepted, and the element after it is stored rather than the chain itself;
     * any other type is ignored and keeps the previous value.
     */
    public void setMovingStick(EmptyMarker movingStick) {
        if (!(movingStick instanceof Chain)) {
            return;
        }

        this.movingStick = ((Chain) movingStick).getNext();
    }

    /**
     * Setting any list, even an empty one, enables effect processing; the engine itself is built
     * later in onVideoGopEnd.
     */
    synchronized public void setFilterEffectList(EffectConfig2 filterList) {
        filterEffectList = filterList;

        hasFilterEffects = true;
    }

    /**
     * Idempotent through effectFilterInitialized; it runs inside onVideoGopEnd, where the GL
     * context is current, which EffectEngine.init presumably needs.
     */
    private void initFilterEffect() {
        if (!hasFilterEffects || effectFilterInitialized) {
            return;
        }

        effectFilterInitialized = true;

        effectFilter = new EffectEngine(context);
        effectFilter.init();
    }

    /**
     * Builds all components and returns one of the result codes; on success both tracks' pipelines
     * are configured but not started.
     */
    public int prepare() {
        Logger.log(TAG, "Transformer prepare.");

        prepared = false;
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(outputPath)) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }

        File source = new File(sourcePath);
        if (!source.exists()) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }

        int videoTrack, audioTrack;
        MediaFormat videoFormat = null;
        MediaFormat audioFormat = null;

        // A failure opening the audio track is treated as "no audio" (index -1), not as an error.
        try {
            audioExtractor = MediaUtil.createExtractor(sourcePath);
            audioTrack = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            audioTrack = -1;
        }

        try {
            videoExtractor = MediaUtil.createExtractor(sourcePath);
            videoTrack = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            videoTrack = -1;
        }

        // Fails only when neither track exists, so audio-only and video-only files are both
        // accepted.
        if ((audioTrack == -1) && (videoTrack == -1)) {
            Logger.log(TAG, "Prepare fail, no track");
            return ERROR_NO_TRACK;
        }

        // The muxer is created now, but tracks are added only in startMuxerIfReady, once the
        // encoders report their output formats.
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            Logger.log(TAG, "Prepare fail, fai to start muxer");
            return ERROR_MUXER;
        }

        if (audioTrack != -1) {
            hasAudio = true;
            Logger.log(TAG, "Copy audio");
            audioFormat = audioExtractor.getTrackFormat(audioTrack);
            MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "audioFormat", audioFormat.toString());
        }
        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "audioTrack", String.valueOf(audioTrack));

        MediaFormat encodeFormat = null;
        if (videoTrack != -1) {
            hasVideo = true;
            Logger.log(TAG, "Copy video");
            videoFormat = videoExtractor.getTrackFormat(videoTrack);
            // The encoder format is derived from the source video format with the configured
            // bitrate.
            encodeFormat = MediaUtil.copyVideoFormat(videoFormat, bitrate);
        }

        if (hasAudio) {
            VideoMetadata videoMetadata = new VideoMetadata(sourcePath, false);

            audioEncoder = new AudioTranscoder(audioExtractor, audioFormat);
            // The range begins at 0 and spans the metadata duration scaled by 1000, the same
            // factor getVideoDuration uses between durationUs and its result.
            audioEncoder.setRange(0L, videoMetadata.getDuration() * 1000L);

            audioEncoder.setCallback(this);

            // With background music, AudioFileComposer reads the same audio extractor and reports
            // through audioCallback; start then runs it instead of audioEncoder.
            if (bgMusic != null) {
                bgMusicPlayer = new AudioFileComposer(context, audioExtractor, bgMusic, videoMetadata.getDuration());

                bgMusicPlayer.setVolume(volume, bgMusic.speed);
                bgMusicPlayer.setComposeListener(audioCallback);
                bgMusicPlayer.prepare();
                MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "music", volume + ":" + bgMusic.speed + "," + bgMusic.startTime + "-" + bgMusic.endTime);
            }
        }

        if (hasVideo) {
            videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);

            CodecWrapper decodeCodec;
            try {
                // The decoder is created here but configured only after the SurfaceTexture output
                // exists.
                decodeCodec = CodecFactory.createDecoder(videoFormat);
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                Logger.log(TAG, "Prepare fail, can not init decode MediaCodec");
                return ERROR_DECODE;
            }

            String mimeType = MediaUtil.getMimeTypeFor(encodeFormat);

            CodecWrapper encodeCodec;
            try {
                encodeCodec = CodecFactory.createVideoEncoderFromFormat(encodeFormat);
            } catch (IOException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                decodeCodec.release();
                Logger.log(TAG, "Prepare fail, can not init encode MediaCodec");
                return ERROR_ENCODE;
            }

            videoEncoder = new ReverseEncoder(encodeCodec);

            // Tries surface input first; if getInputSurface throws, a fresh encoder is created by
            // MIME type and configured for byte-array input with a selected color format.
            try {
                decodeSurface = videoEncoder.getInputSurface();
                surfaceSupported = true;
            } catch (Throwable e) {
                try {
                    encodeCodec.release();
                } catch (Throwable ev) {
                }
                try {
                    encodeCodec = CodecFactory.createEncoder(mimeType);
                } catch (IOException ev) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ev);
                    decodeCodec.release();
                    Logger.log(TAG, "Prepare fail, can not init encode MediaCodec");
                    return ERROR_ENCODE;
                }
                surfaceSupported = false;
                decodeSurface = null;
                int colorFormat = VideoEncoderHelper.selectColorFormat();
                // "color-format" is the MediaFormat color-format key, set so the encoder accepts
                // the raw layout VideoEncoderHelper selected.
                encodeFormat.setInteger("color-format", colorFormat);
                encodeCodec.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                videoEncoder = new ReverseEncoder(encodeCodec);
                videoEncoder.setColorFormat(colorFormat);
                Logger.log(TAG, "get encode surface fail:" + Log.getStackTraceString(e));
            }
            MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "srf-sup", surfaceSupported?"1":"0");
            // EGL always gets a window surface: the encoder input in surface mode, the fallback
            // holder's surface otherwise.
            glCore = new EglContextManager();
            if (surfaceSupported && decodeSurface != null) {
                eglSurface = glCore.createWindowSurface(decodeSurface);
            }
            else {
                fallbackTextureHolder = new GlRenderer();
                eglSurface = glCore.createWindowSurface(fallbackTextureHolder.getSurface());
            }

            // The GL objects created below need this context current; it is unbound at the end of
            // the block.
            glCore.makeCurrent(eglSurface);

            surfaceTextureHolder = new GlRenderer();
            surfaceTextureHolder.setFrameListener(this);
            // The decoder renders into the SurfaceTexture, so each released output buffer triggers
            // onFrameAvailable.
            decodeCodec.configure(videoFormat, surfaceTextureHolder.getSurface(), null, 0);
            videoReverser = new ReverseDecoder(videoExtractor, decodeCodec, durationUs);

            // render
            int outWidth = MediaUtil.getVideoSize(videoWidth);
            int outHeight = MediaUtil.getVideoSize(videoHeight);
            if (surfaceSupported) {
                filterRenderer = new FilterRenderer();
                filterRenderer.setSize(videoWidth, videoHeight);
                filterRenderer.setOutputSize(outWidth, outHeight);
                filterRenderer.setFilterBitmap(filterBitmap);
                filterRenderer.init();

                if (pasterDrawer != null) {
                    pasterDrawer.setSize(outWidth, outHeight);
                    pasterDrawer.init();
                }
            }
            else {
                softFilterRenderer = new FrameReader(filterBitmap);
                softFilterRenderer.setSize(videoWidth, videoHeight);
                videoEncoder.setSize(outWidth, outHeight);
                softFilterRenderer.setOutputSize(outWidth, outHeight);
                softFilterRenderer.setFlipVertical(false);
                if (pasterDrawer != null) {
                    pasterDrawer.setSize(outWidth, outHeight);
                    softFilterRenderer.setPasterDrawer(pasterDrawer);
                }
                softFilterRenderer.init();
            }

            // drawFrame copies the external texture into a texture id that is stored in a
            // FrameRecord and deleted after use.
            frameRenderer = new FrameDrawer();
            frameRenderer.setInputTexture(surfaceTextureHolder.getTextureId());
            frameRenderer.setSize(videoWidth, videoHeight);

            videoEncoder.setCallback(this);
            videoReverser.setCallback(this);

            // Unbinds so that the decoder and encoder callbacks can make the context current
            // themselves.
            glCore.unbind();
        }

        // Queues are created on every successful prepare; releaseResources later sets them to
        // null.
        videoFrameAndAudioQueues();

        prepared = true;

        Logger.log(TAG, "Transformer prepare success");
        return NO_ERROR;
    }

    /**
     * Background-music path: the same events as the AudioTranscoder callbacks, but samples go
     * straight to writeAudioSample, which caches only until the muxer starts.
     */
    private AudioComposeTypes.AudioComposeListener audioCallback = new AudioComposeTypes.AudioComposeListener() {
        @Override
        public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            writeAudioSample(buffer, bufferInfo);
        }

        @Override
        public void onFinished(boolean isFinished) {
            if (isFinished) {
                Logger.log(TAG, "Audio interrupted.");
            } else {
                Logger.log(TAG, "Audio finish.");
            }
            audioFinished = true;
            interrupted = isFinished;

            checkFinished();
        }

        @Override
        public void onFormatChanged(MediaFormat mediaFormat) {
            Logger.log(TAG, "Audio format arrive.");
            audioFormat = mediaFormat;
            startMuxerIfReady();
        }

        @Override
        public void onProgress(float progress) {
            // Converts 0..1 to a percentage; e.g. audio 0.40 gives 40, which is not posted while
            // video is at 35, so the reported value follows the slower stream.
            audioProgress = (int) (progress * 100);
            if (audioProgress <= videoProgress) {
                postProgress(audioProgress);
            }
        }
    };

    private void videoFrameAndAudioQueues() {
        pendingVideoBuffers = new LinkedList<>();
        pendingVideoInfos = new LinkedList<>();

        pendingAudioBuffers = new LinkedList<>();
        pendingAudioInfos = new LinkedList<>();
        pendingAudioInfos = new LinkedList<>();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * durationUs in milliseconds, e.g. 10,000,000 µs gives 10000.
     */
    public long getVideoDuration() {
        return durationUs / 1000L;
    }

    /**
     * Resets the per-run flags and starts the producers; it returns early if prepare has not
     * succeeded or a run is in progress.
     */
    public void start() {
        Logger.log(TAG, "Transformer start.");

        if (!prepared) {
            Logger.log(TAG, "Transformer haven't prepared before.");
            return;
        }

        if (!idle) {
            Logger.log(TAG, "Transformer already in transforming.");
            return;
        }

        muxerStarted = false;
        videoEncodeFinished = false;
        videoDecodeFinished = false;
        audioFinished = false;
        idle = false;
        interrupted = false;

        lastProgress = 0;

        if (hasVideo) {
            videoReverser.start();
            // The argument is true in byte-buffer mode, where frames arrive through encodeFrame
            // instead of the input surface.
            videoEncoder.start(!surfaceSupported);
        }

        // Exactly one audio producer runs: the composer when background music is set, the plain
        // transcoder otherwise.
        if (hasAudio) {
            if (bgMusic != null) {
                bgMusicPlayer.start();
            } else {
                audioEncoder.start();
            }
        }
    }

    /**
     * Only requests stopping; the components report back through their finish callbacks with the
     * interrupted flag, and the video encoder is stopped from onVideoDecodeFinish.
     */
    public void stop() {
        Logger.log(TAG, "Transformer stop.");

        if (!videoDecodeFinished && hasVideo && videoReverser != null) {
            videoReverser.stop();
        }

        if (!audioFinished && hasAudio) {
            if (audioEncoder != null) {
                audioEncoder.stop();
            }

            if (bgMusicPlayer != null) {
                bgMusicPlayer.stop();
            }
        }
    }

    /**
     * Called only from checkFinished; the EGL surface is destroyed before the EGL core that owns
     * it is released.
     */
    private void releaseResources() {
        Logger.log(TAG, "Transformer clear.");

        // close resources
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }

        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }

        if (pendingVideoInfos != null) {
            pendingVideoInfos.clear();
            pendingVideoInfos = null;
        }

        if (pendingAudioBuffers != null) {
            pendingAudioBuffers.clear();
            pendingAudioBuffers = null;
        }

        if (pendingAudioInfos != null) {
            pendingAudioInfos.clear();
            pendingAudioInfos = null;
        }

        if (eglSurface != null) {
            glCore.destroySurface(eglSurface);
            eglSurface = null;
        }

        if (glCore != null) {
            glCore.release();
            glCore = null;
        }

        if (decodeSurface != null) {
            decodeSurface.release();
            decodeSurface = null;
        }

        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        if (surfaceTextureHolder != null) {
            surfaceTextureHolder.release();
            surfaceTextureHolder = null;
        }

        if (fallbackTextureHolder != null) {
            fallbackTextureHolder.release();
            fallbackTextureHolder = null;
        }

        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }

    }

    /**
     * One decoded frame: its copied texture and the presentation time reported by the decoder.
     */
    private class FrameRecord {

        int textureId;
        long presentationTimeUs;

    }

    /**
     * Per decoded frame: waits for the SurfaceTexture, latches the image and copies it to its own
     * texture. E.g. a GOP decoded at 0, 33 and 66 ms is queued as 66, 33, 0.
     */
    @Override
    public void onVideoDecode(long presentationTimeUs) {
        if (frameRenderer == null) {
            return;
        }
        glCore.makeCurrent(eglSurface);
        waitForFrame(texMatrix);
        int textureId = frameRenderer.drawFrame(texMatrix);

        glCore.unbind();

        FrameRecord record = new FrameRecord();
        record.presentationTimeUs = presentationTimeUs;
        record.textureId = textureId;

        // newest frame first, so a GOP is encoded in reverse order
        frameQueue.add(0, record);
    }

    /**
     * Loops on timed waits until a frame is flagged, so spurious wakeups and timeouts just
     * re-check. Clearing the flag consumes exactly one frame, and updateTexImage runs outside the
     * lock and fills texMatrix.
     */
    private void waitForFrame(float[] texMatrix)
    {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.
                    frameLock.wait(500);
                } catch (InterruptedException ie) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ie);
                    // shouldn't happen
                }
            }
            frameAvailable = false;
        }

        // Latch the data.
        surfaceTextureHolder.updateTexImage(texMatrix);
    }

    /**
     * Flags one pending frame and wakes waitForFrame; it throws if the previous frame was never
     * latched, which enforces strict one-at-a-time delivery.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Renders the queued GOP newest first: optional sticker chain, optional timed effect, then the
     * filter and either an EGL swap or pixel readback into the encoder.
     */
    @Override
    public void onVideoGopEnd() {
        glCore.makeCurrent(eglSurface);
        long duration;
        for (FrameRecord frame : frameQueue) {
            // The stored decoder presentation time is used as is for effect lookup and the encoded
            // frame time.
            duration = frame.presentationTimeUs;
            int textureId = frame.textureId;

            if (movingStick != null) {
                if (movingStickDrawer == null) {
                    movingStickDrawer = new DoubleFrameBuffer(videoWidth, videoHeight, false);
                }
                textureId = movingStick.getProcessor().processSample(movingStickDrawer, textureId, duration);
            }

            if (hasFilterEffects) {
                initFilterEffect();

                // Segments are looked up in milliseconds, e.g. 1,500,000 µs becomes 1500.
                EffectSegment segment = filterEffectList.getSegment(duration / 1000L);
                if (segment != null) {
                    EffectClock.getInstance().setTimestamp(segment.time);
                    effectFilter.setFilter(effectFilter.createFilter(segment.type));
                    // Effects render at the active renderer's output size, so they match what the
                    // encoder receives.
                    effectFilter.setSize(surfaceSupported ? filterRenderer.getOutputWidth() : softFilterRenderer.getWidth(),
                            surfaceSupported ? filterRenderer.getOutputHeight() : softFilterRenderer.getHeight());
                    textureId = effectFilter.applyEffect(textureId);
                }
            }

            if (surfaceSupported) {
                filterRenderer.setInputTexture(textureId);
                filterRenderer.draw();

                if (pasterDrawer != null) {
                    pasterDrawer.draw();
                }

                // EGL presentation times are in nanoseconds, hence the microseconds are multiplied
                // by 1000.
                glCore.setPresentationTime(eglSurface, duration * 1000L);
                glCore.swapBuffers(eglSurface);
            } else {
                softFilterRenderer.setInputTexture(textureId);
                softFilterRenderer.draw();

                // Frames are encoded only once FrameReader reports ready, so frames drawn before
                // that are not encoded.
                if (softFilterRenderer.isReady()) {
                    ByteBuffer buffer = softFilterRenderer.getBuffer();
                    // Copies the pixels as ints, read little-endian and written in the default
                    // big-endian order, which reverses the four bytes of each pixel: bytes R,G,B,A
                    // become A,B,G,R.
                    ByteBuffer convert = ByteBuffer.allocate(buffer.capacity());

                    convert.asIntBuffer().put(buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
                    this.videoEncoder.encodeFrame(convert.array(), duration, softFilterRenderer.getWidth(), softFilterRenderer.getHeight());
                }
            }

            // Deletes the queued copy, not textureId, which after processing may belong to a
            // renderer.
            deleteTexture(frame.textureId);
        }
        frameQueue.clear();
        glCore.unbind();
    }

    private void deleteTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }

    /**
     * Textures of a GOP that never reached onVideoGopEnd are discarded, then the encoder is
     * stopped with the same flag; completion arrives via onEncodeFinished.
     */
    @Override
    public void onVideoDecodeFinish(boolean interrupted) {
        if (interrupted) {
            Logger.log(TAG, "Video decode interrupted.");
        } else {
            Logger.log(TAG, "Video decode finish.");
        }
        drainFrameQueue();
        videoDecodeFinished = true;
        videoEncoder.stop(interrupted);
    }

    /**
     * Needs the context current, because texture deletion applies to the current GL context.
     */
    private void drainFrameQueue() {
        glCore.makeCurrent(eglSurface);
        for (FrameRecord frame : frameQueue) {
            deleteTexture(frame.textureId);
        }
        frameQueue.clear();
        glCore.unbind();
    }

    /**
     * Zero-size buffers are skipped. Progress is pts×100/durationUs, e.g. 2,500,000 of 10,000,000
     * µs gives 25.
     */
    @Override
    public void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if(bufferInfo.size <= 0) {
            return;
        }

        writeVideoSample(buffer, bufferInfo);

        videoProgress = (int) (bufferInfo.presentationTimeUs * 100 / durationUs);
        // With background music, video progress is posted only when it is not ahead of audio;
        // otherwise every video value goes to postProgress.
        if (bgMusic != null) {
            if (videoProgress <= audioProgress) {
                postProgress(videoProgress);
            }
        } else {
            postProgress(videoProgress);
        }
    }

    /**
     * Posts only changes of at least one point, e.g. 24 to 25. The runnable reads lastProgress
     * when it runs, so it may report a later value.
     */
    private void postProgress(int progress) {
        if (Math.abs(progress - lastProgress) >= 1) {
            lastProgress = progress;
            Logger.log(TAG, "Progress: " + lastProgress);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(lastProgress);
                    }
                }
            });
        }
    }

    /**
     * The encoder's output format; the muxer can start only once every present track has one.
     */
    @Override
    public void onVideoFormatChange(MediaFormat mediaFormat) {
        Logger.log(TAG, "Video format arrive.");
        videoFormat = mediaFormat;
        startMuxerIfReady();
    }

    /**
     * No more video pts will arrive to interleave against, so all audio still cached is written
     * before the finish check.
     */
    @Override
    public void onEncodeFinished(boolean interrupted) {
        if (interrupted) {
            Logger.log(TAG, "Video encode interrupted.");
        } else {
            Logger.log(TAG, "Video encode finish.");
        }
        videoEncodeFinished = true;
        this.interrupted = interrupted;

        if (hasAudio) {
            flushAudioCache();
        }

        checkFinished();
    }

    /**
     * With video, all transcoded audio is cached and released by flushAudioBefore as later video
     * samples arrive, or by flushAudioCache at encode end; audio-only files write directly.
     */
    @Override
    public void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (bufferInfo.size <= 0) {
            return;
        }

        if (hasVideo) {
            cacheAudioSample(buffer, bufferInfo);
        } else {
            writeAudioSample(buffer, bufferInfo);
        }
    }

    @Override
    public void onAudioFormatChange(MediaFormat mediaFormat) {
        Logger.log(TAG, "Audio format arrive.");
        audioFormat = mediaFormat;
        startMuxerIfReady();
    }

    /**
     * true means interrupted; interrupted keeps whichever track reported last.
     */
    @Override
    public void onAudioFinished(boolean isFinished) {
        if (isFinished) {
            Logger.log(TAG, "Audio interrupted.");
        } else {
            Logger.log(TAG, "Audio finish.");
        }
        audioFinished = true;
        interrupted = isFinished;

        checkFinished();
    }

    /**
     * Synchronized, and idle is set before release, so concurrent finish callbacks cannot release
     * twice. Resources are freed before the listener is notified.
     */
    private synchronized void checkFinished() {
        if (!idle && (videoEncodeFinished || !hasVideo) && (audioFinished || !hasAudio)) {
            idle = true;

            releaseResources();

            if (interrupted) {
                Logger.log(TAG, "interrupted.");
                notifyInterrupted();
            } else {
                Logger.log(TAG, "finish.");
                notifyFinished();
            }
        }
    }

    private void notifyInterrupted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterrupted();
                }
            }
        });
    }

    private void notifyFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    /**
     * MediaMuxer requires every addTrack before start. After starting, cached video is flushed
     * through writeVideoSample, which also interleaves older audio; audio-only files flush the
     * audio cache.
     */
    synchronized private void startMuxerIfReady() {
        if (!muxerStarted && (videoFormat != null || !hasVideo) && (audioFormat != null || !hasAudio)) {
            if (hasVideo) {
                videoTrackIndex = muxer.addTrack(videoFormat);
            }
            if (hasAudio) {
                audioTrackIndex = muxer.addTrack(audioFormat);
            }
            muxer.start();
            muxerStarted = true;
            Logger.log(TAG, "Muxer start.");

            if (hasVideo) {
                flushVideoCache();
            } else if(hasAudio) {
                flushAudioCache();
            }
            Logger.log(TAG, "Buffer End");
        }
    }

    //write video to muxer
    private synchronized void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (!muxerStarted) {
            cacheVideoSample(buffer, bufferInfo);
            return;
        }

        if (hasAudio) {
            flushAudioBefore(bufferInfo);
        }

        if (bufferInfo.size > 0) {
            muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
        }
    }

    //write video to cache
    private synchronized void cacheVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // Copies the sample because the caller's buffer may be reused after this returns.
        EncodedSample data = MediaUtil.clone(buffer, bufferInfo);
        pendingVideoInfos.add(data.info);
        pendingVideoBuffers.add(data.data);
    }

    //write cached audio older than a video pts to muxer
    private synchronized void flushAudioBefore(MediaCodec.BufferInfo videoInfo) {
        while (true) {
            MediaCodec.BufferInfo audioInfo = pendingAudioInfos.peek();
            if (audioInfo != null && audioInfo.presentationTimeUs < videoInfo.presentationTimeUs) {
                ByteBuffer buffer = pendingAudioBuffers.poll();
                audioInfo = pendingAudioInfos.poll();
                muxer.writeSampleData(audioTrackIndex, buffer, audioInfo);
            } else {
                break;
            }
        }
    }

    //write video to muxer from cache
    private synchronized void flushVideoCache() {
        while (true) {
            MediaCodec.BufferInfo bufferInfo = pendingVideoInfos.poll();
            if (bufferInfo != null) {
                ByteBuffer buffer = pendingVideoBuffers.poll();
                writeVideoSample(buffer, bufferInfo);
            } else {
                break;
            }
        }
    }

    //write audio to muxer
    private synchronized void writeAudioSample(ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (!muxerStarted) {
            cacheAudioSample(byteBuf, bufferInfo);
            return;
        }
        if (bufferInfo.size > 0) {
            flushAudioCache();
            muxer.writeSampleData(audioTrackIndex, byteBuf, bufferInfo);
        }
    }

    //write audio to cache
    private synchronized void cacheAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        EncodedSample data = MediaUtil.clone(buffer, bufferInfo);
        pendingAudioInfos.add(data.info);
        pendingAudioBuffers.add(data.data);
    }

    //write audio to muxer from cache
    private synchronized void flushAudioCache() {
        while (true) {
            MediaCodec.BufferInfo bufferInfo = pendingAudioInfos.poll();
            if (bufferInfo != null) {
                ByteBuffer byteBuf = pendingAudioBuffers.poll();
                if (bufferInfo.size > 0) {
                    muxer.writeSampleData(audioTrackIndex, byteBuf, bufferInfo);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Called on the main thread; onProgress receives 0 to 100, and onFinished or onInterrupted
     * follows the release of resources.
     */
    public interface OnTranscodeListener {
        void onProgress(int progress);
        void onFinished();
        void onInterrupted();
        void onError();
    }
}
