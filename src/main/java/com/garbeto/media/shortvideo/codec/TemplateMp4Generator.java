/*
 * Renders a fixed-length MP4 from a template directory: it reads config.json for output size,
 * duration, frame rate and background audio, sets up an H/W video encoder fed through EGL, and
 * sets up an audio path that encodes into the same MediaMuxer. Callers set the paths and sizes,
 * call prepare(), then start(). start() launches a FrameTicker thread that calls encodeVideo once
 * per frame timestamp; each frame runs through the effect pipeline and is drawn to the encoder's
 * input surface or read back as pixels. Encoder and audio callbacks deliver formats and samples;
 * samples are cached until both formats are known and tryStartMuxer starts the muxer. tryFinish
 * releases everything once and notifies the ProgressListener when video and audio are both done.
 */
package com.garbeto.media.shortvideo.codec;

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
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.gles.EglContextManager;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.encoder.VideoEncoderHelper;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.record.RecordMode;
import com.garbeto.media.gl.FrameBuffer;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.FrameReader;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlMatrix2;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.gl.GlUtil;
import com.garbeto.media.gl.PreviewFilter;
import com.garbeto.media.gl.TextureProgram;
import com.garbeto.media.render.DoubleFrameBuffer;
import com.garbeto.media.shortvideo.codec.transcode.AudioTranscoder;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.shortvideo.effect.EffectPipeline;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.elverix.falcon2.base.IClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(18)
public class TemplateMp4Generator {


    public static int progressIntervalMs = 500;

    private boolean prepared;
    private int frameRate;

    private int sourceWidth;
    private int sourceHeight;
    private int maxBitrate;
    private String sourceDir, outputPath;
    private String falconConfigPath;
    private String effectPath;

    private int outputWidth, outputHeight;
    private MediaFormat audioFormat, videoFormat;

    private int rotation;

    private MediaExtractor audioExtractor, videoExtractor;

    private float volume = 1.0f;
    /**
     * Template length in milliseconds; it is multiplied by 1000 wherever microsecond timestamps
     * are needed, and it is the divisor in toProgress.
     */
    private long durationMs = 0;

    /**
     * The four caches hold encoded samples that arrive before the muxer starts; each buffer list
     * grows and shrinks together with its info list, so the two stay index-aligned.
     */
    private LinkedList<ByteBuffer> videoBuffers;
    private LinkedList<MediaCodec.BufferInfo> videoInfos;
    private LinkedList<ByteBuffer> audioBuffers;
    private LinkedList<MediaCodec.BufferInfo> audioInfos;

    private FrameBuffer overlay;
    private Bitmap overlayBitmap;
    private EffectItem backgroundAudio;
    private FrameDrawer renderTarget;

    private EffectPipeline effectEngine;

    private Context context;


    /**
     * Passed to the render target on every frame before the effect pipeline runs.
     */
    private float[] transformMatrix = GlMatrix.identity();

    /**
     * 获取输出视频帧图像需要的组件
     */
    private GlRenderer inputTexture, fallbackTexture;
    private MediaMuxer muxer;
    private EglContextManager eglCore;

    private EGLSurface eglSurface;
    private Mp4VideoEncoder videoEncoder;
    private FrameDrawer drawer;
    private FrameReader frameReader;
    private TextureProgram renderer;
    private DoubleFrameBuffer filter;

    private AudioFileComposer transcoder;
    private AudioTranscoder audioPipeline;

    private Surface encodeSurface;
    /**
     * True when the encoder supplied an input surface; when false, each frame is read back with
     * FrameReader and handed to the encoder as a byte array.
     */
    private boolean surfaceInput;

    private ProgressListener progressListener;
    /**
     * Percentages of durationMs reached by each stream; the listener is only told a value when
     * that stream is not ahead of the other, so the reported number follows the slower stream.
     */
    private int videoProgress = 0, audioProgress = 0;

    private int videoTrackIndex;
    private int audioTrackIndex;

    private boolean hasVideo;
    private boolean hasAudio;
    private boolean muxerStarted;
    /**
     * The done flags start true so the first start() passes its finished guard; start() clears
     * them for the run.
     */
    private boolean videoFinished = true;
    private boolean videoOutputDone = true;
    private boolean audioOutputDone = true;
    private boolean finished = true;
    private boolean interrupted = false;
    private boolean useBackgroundMusic = false;
    private boolean ready = true;
    private boolean squareOutput = false;
    private boolean previewing = false;
    private FrameTicker frameTicker;

    /**
     * Set by the frame-available listener and guarded by frameLock; the listener refuses to set it
     * twice before it is cleared.
     */
    private boolean frameAvailable;
    private final Object frameLock = new Object();

    private boolean stopRequested = false;

    /**
     * Last value passed to the listener; reportProgress only accepts values at least one above it.
     */
    private int reportedProgress;

    /**
     * Holds -1 until createInputTexture generates a GL texture with a current context.
     */
    private int textureId = -1;

    /**
     * Microsecond timestamp of the frame being rendered; PtsClock reads it so effects are timed by
     * frame rather than by wall clock.
     */
    private long currentPts = 0L;

    private SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (frameLock) {
                // A second frame before the first was consumed would overwrite it, so this is
                // treated as an error rather than silently dropping a frame.
                if (frameAvailable) {
                    throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
                }
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }
    };

    /**
     * Receives encoder output: the format lets the muxer start, each buffer is muxed or cached,
     * and end of stream triggers the final flush.
     */
    private Mp4VideoEncoder.EncoderListener videoEncodeCallback = new Mp4VideoEncoder.EncoderListener() {
        @Override
        public void onOutputFormatChanged(MediaFormat format) {
            Logger.info("TemplateMp4Generator", "Video format arrive:" + format);
            videoFormat = format;
            // The muxer cannot start until every present stream has its format, so each format
            // callback retries the start.
            tryStartMuxer();
        }

        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            writeVideoSample(buffer, bufferInfo);

            videoProgress = toProgress(bufferInfo.presentationTimeUs);
            Logger.info("TemplateMp4Generator", "onVideoData mVideoProgress=" + videoProgress);
            if (videoProgress <= audioProgress) {
                reportProgress(videoProgress);
            }
        }

        @Override
        public void onEndOfStream(boolean interrupted) {
            if (interrupted) {
                Logger.info("TemplateMp4Generator", "Video encode interrupted.");
            } else {
                Logger.info("TemplateMp4Generator", "Video encode finish.");
            }
            // Video is marked done and any audio still cached is written before tryFinish checks
            // whether both streams have ended.
            videoFinished = true;
            TemplateMp4Generator.this.interrupted = interrupted;
            if (hasAudio) {
                flushAudioSamples();
            }
            tryFinish();
        }
    };

    /**
     * Callbacks for the AudioTranscoder path, which encodes the extracted audio track over the
     * template range.
     */
    private AudioTranscoder.Listener audioEncodeCallback = new AudioTranscoder.Listener() {
        // Samples whose timestamp does not advance are dropped.
        private long lastPresentationUs;

        @Override
        public void onAudioFormatChange(MediaFormat format) {
            Logger.info("TemplateMp4Generator", "Audio format arrive:" + format);
            audioFormat = format;
            tryStartMuxer();
        }

        @Override
        public void onAudioData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            // lastPresentationUs starts at 0, so a sample at exactly 0 is dropped too; for example
            // 0 is dropped, 23,219 is written, and a repeated 23,219 is dropped.
            if (bufferInfo.presentationTimeUs <= lastPresentationUs) {
                return;
            }
            lastPresentationUs = bufferInfo.presentationTimeUs;
            writeAudioSample(byteBuffer, bufferInfo);
            audioProgress = toProgress(bufferInfo.presentationTimeUs);
            if (audioProgress <= videoProgress) {
                reportProgress(audioProgress);
            }
        }

        @Override
        public void onAudioFinished(boolean interrupted) {
            if (interrupted) {
                Logger.info("TemplateMp4Generator", "Audio interrupted.");
            } else {
                Logger.info("TemplateMp4Generator", "Audio finish.");
            }
            audioOutputDone = true;
            // This overwrites the interrupt flag, while the composer callback below ORs into it.
            TemplateMp4Generator.this.interrupted = interrupted;
            tryFinish();
        }
    };

    /**
     * Callbacks for the background-music path through AudioFileComposer; samples go to the same
     * muxer as the video.
     */
    private AudioComposeTypes.AudioComposeListener audioDecodeCallback = new AudioComposeTypes.AudioComposeListener() {

        @Override
        public void onFormatChanged(MediaFormat format) {
            Logger.info("TemplateMp4Generator", "Audio format arrive:" + format);
            audioFormat = format;
            tryStartMuxer();
        }

        @Override
        public void onBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            // Empty buffers are skipped so no zero-length sample reaches the muxer or moves
            // progress.
            if (bufferInfo.size > 0) {
                writeAudioSample(byteBuffer, bufferInfo);
                audioProgress = toProgress(bufferInfo.presentationTimeUs);
                Logger.info("TemplateMp4Generator", "mAudioProgress:" + audioProgress + " presentationTimeUs:" + bufferInfo.presentationTimeUs);
                if (audioProgress <= videoProgress) {
                    reportProgress(audioProgress);
                }
            }
        }

        @Override
        public void onProgress(float progress) {
            // The composer reports a fraction; for example 0.42 becomes 42 percent.
            audioProgress = (int) (progress * 100);
            Logger.info("TemplateMp4Generator", "mAudioProgress:" + audioProgress);
            if (audioProgress <= videoProgress) {
                reportProgress(audioProgress);
            }
        }

        @Override
        public void onFinished(boolean interrupted) {
            if (TemplateMp4Generator.this.interrupted) {
                Logger.info("TemplateMp4Generator", "Audio interrupted.");
            } else {
                Logger.info("TemplateMp4Generator", "Audio finish.");
            }
            audioOutputDone = true;
            // OR keeps an interruption already recorded by the video side.
            TemplateMp4Generator.this.interrupted |= interrupted;
            tryFinish();
        }
    };

    /**
     * The effect pipeline is created at once because setupVideoEncoder feeds it paths and a clock
     * during prepare().
     */
    public TemplateMp4Generator(Context context) {
        this.context = context;
        effectEngine = new EffectPipeline(context);
    }

    /**
     * Both values only need to be nonzero; prepare() returns 10003 when either is 0.
     */
    public void setSourceSize(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;
    }

    /**
     * The encoder bitrate becomes the smaller of this and 3,500,000; for example 2,000,000 stays
     * 2,000,000 and 5,000,000 becomes 3,500,000.
     */
    public void setMaxBitrate(int bitrate) {
        this.maxBitrate = bitrate;
    }

    /**
     * File names are appended to sourceDir with no separator, so it must end with one, as in
     * "/x/tpl/" + "config.json".
     */
    public void setPaths(String sourceDir, String outputPath) {
        this.sourceDir = sourceDir;
        this.outputPath = outputPath;
        Logger.info("TemplateMp4Generator", "mSourcePath" + this.sourceDir);
        Logger.info("TemplateMp4Generator", "mOutputPath" + this.outputPath);
    }

    public void setEffectPath(String path) {
        effectPath = path;
    }

    /**
     * A null argument is ignored; a non-null item takes precedence because loadConfig only builds
     * one from the config when none is set.
     */
    public void setBackgroundAudio(EffectItem audio) {
        if (audio != null) {
            backgroundAudio = audio;
            useBackgroundMusic = true;
        }
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * 读取文本文件中的内容
     *
     * @param strFilePath 文本文件路径
     * @return String value
     */
    private String readTextFile(String strFilePath) {
        // Returns the whole file as one string, or null on any read error, which loadConfig treats
        // as a failed load.
        String path = strFilePath;
        // 打开文件
        File file = new File(path);
        StringBuffer strFileBuf = new StringBuffer();
        int strcount = 0;
        try (FileInputStream stream = new FileInputStream(file);
             InputStreamReader isreader = new InputStreamReader(stream, "utf-8")) {
            BufferedReader bufreader = new BufferedReader(isreader);
            String strLine = "";
            while ((strLine = bufreader.readLine()) != null) {

                // A CRLF is put only between lines, so lines "a" and "b" become "a\r\nb" with
                // nothing trailing.
                if (strcount != 0) {
                    strLine = "\r\n" + strLine;
                    strFileBuf.append(new String(strLine.getBytes(), "utf-8"));
                } else {
                    strFileBuf.append(new String(strLine.getBytes(), "utf-8"));
                }
                strcount++;

            }
            isreader.close();
            stream.close();
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
        return strFileBuf.toString();

    }

    /**
     * 载入解析config文件
     *
     * @return true or false
     */
    private boolean loadConfig() {

        //load config file
        final String configPath;
        JSONObject data;

        // Reads config.json and then locates the effect description; false means prepare() fails
        // with 10001.
        configPath = sourceDir + "config.json";
        String configString = null;

        // These defaults stay in effect when parsing fails before the reads below or a key is
        // absent from the settings.
        outputWidth = 544;
        outputHeight = 960;
        durationMs = 15000;
        frameRate = 25;
        // A missing or unreadable config file stops here with the defaults still set.
        if (fileExists(configPath)) {
            configString = readTextFile(configPath);
        } else {
            return false;
        }
        if (configString == null) {
            return false;
        }

        try {
            data = new JSONObject(configString);
            // getJSONObject throws when "settings" is absent, which ends in the catch below and
            // returns false.
            JSONObject settings = data.getJSONObject("settings");
            durationMs = settings.optLong("duration", durationMs);
            String backgroundAudioName = settings.optString("backgroundAudio");
            outputHeight = settings.optInt("height", outputHeight);
            outputWidth = settings.optInt("width", outputWidth);
            frameRate = settings.optInt("fps", frameRate);
            // Only builds the music item when the caller did not set one; it plays from 0 to the
            // template duration at normal speed.
            if (backgroundAudio == null) {
                backgroundAudio = new EffectItem();
                backgroundAudio.path = sourceDir + backgroundAudioName;
                backgroundAudio.startTime = 0;
                backgroundAudio.endTime = durationMs;
                backgroundAudio.speed = 1f;
                useBackgroundMusic = true;
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
        //check if falcon_new.json exist
        String newConfigPath = sourceDir + "falcon_new.json";
        if (fileExists(newConfigPath)) {
            falconConfigPath = newConfigPath;
        } else {
            newConfigPath = sourceDir + "falcon.json";
            if (fileExists(newConfigPath)) {
                falconConfigPath = newConfigPath;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断文件是否存在
     *
     * @param strFile 文件路径
     * @return true or false
     */
    private boolean fileExists(String strFile) {
        // Any exception while checking, such as a null path, counts as not existing.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * 初始化
     */
    public int prepare() {
        // Returns 10000 on success, 10001 for config or output path problems, 10003 for a zero
        // source size, 10007 when the muxer cannot be created, and codes from setupVideoEncoder
        // such as 10006.
        Logger.info("TemplateMp4Generator", "prepare start.");
        prepared = false;

        if (!loadConfig()) {
            return 10001;
        }

        if (sourceHeight == 0 || sourceWidth == 0) {
            Logger.info("TemplateMp4Generator", "Prepare fail, error size");
            return 10003;
        }
        if (TextUtils.isEmpty(outputPath)) {
            Logger.info("TemplateMp4Generator", "Prepare fail, error path");
            return 10001;
        }
        // Stays -1 when the extractor or track selection throws, which makes setupAudio build no
        // audio path.
        int index = -1;
        try {
            // backgroundAudio is non-null here because a successful loadConfig always has one.
            audioExtractor = MediaUtil.createExtractor(backgroundAudio.path);
            index = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            Logger.error("TemplateMp4Generator", "get audio track error:" + Log.getStackTraceString(e));
        }
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Logger.info("TemplateMp4Generator", "Prepare fail, fai to start muxer");
            // The extractor opened above is released here because no later step will own it.
            if (audioExtractor != null) {
                audioExtractor.release();
                audioExtractor = null;
            }
            return 10007;
        }
        setupAudio(index);
        int videoResult = setupVideoEncoder();
        if (videoResult != 0) {
            return videoResult;
        }

        // The sample caches exist only after every step succeeded; prepared gates start().
        videoBuffers = new LinkedList<>();
        videoInfos = new LinkedList<>();
        audioBuffers = new LinkedList<>();
        audioInfos = new LinkedList<>();

        prepared = true;
        Logger.info("TemplateMp4Generator", "prepare success");
        return 10000;
    }

    /**
     * 开始合成
     */
    public void start() {
        Logger.info("TemplateMp4Generator", "start.");
        if (!prepared) {
            Logger.info("TemplateMp4Generator", "It haven't prepared before.");
            return;
        }
        // finished is false only while a run is in progress, so a second start() during a run is
        // ignored.
        if (!finished) {
            Logger.info("TemplateMp4Generator", "Transformer already in transforming.");
            return;
        }
        // Every completion flag is reset so tryStartMuxer and tryFinish wait for this run's
        // streams.
        muxerStarted = false;
        videoFinished = false;
        videoOutputDone = false;
        audioOutputDone = false;
        finished = false;
        interrupted = false;
        reportedProgress = 0;
        // Passes true when frames will arrive as byte arrays rather than through the input
        // surface.
        videoEncoder.start(!surfaceInput);
        if (hasAudio) {
            if (useBackgroundMusic) {
                transcoder.start();
            } else {
                audioPipeline.start();
            }
        }
        // durationMs is converted to microseconds; 15,000 ms at 25 fps gives timestamps 0 to
        // 15,000,000 in 40,000 us steps, 376 frames.
        frameTicker = new FrameTicker(durationMs * 1000, frameRate);
        frameTicker.setCallback(new FrameCallback() {
            @Override
            public void onFrame(long pts) {
                Logger.info("TemplateMp4Generator", "onVideoEncode pts" + pts);
                encodeVideo(pts);
            }

            @Override
            public void onFinished() {
                Logger.info("TemplateMp4Generator", "onDecodeFinish");
                if (videoEncoder != null) {
                    // Stopping the encoder after the last frame leads to onEndOfStream, which
                    // drives the video side of tryFinish.
                    videoEncoder.stop(false);
                }
            }
        });
        frameTicker.start();
    }

    private void setupAudio(int index) {
        MediaFormat audioFormat = null;
        // A negative track index means the source had no usable audio, and no audio path is built.
        hasAudio = index >= 0;
        if (hasAudio) {
            if (useBackgroundMusic) {
                long duration = new VideoMetadata(backgroundAudio.path, false).getDuration();
                // Uses the shorter of the music track's duration and durationMs; a 30,000 ms track
                // in a 15,000 ms template uses 15,000.
                if (durationMs > 0 && durationMs < duration) {
                    duration = durationMs;
                }
                transcoder = new AudioFileComposer(context, audioExtractor, backgroundAudio, duration);
                transcoder.setComposeListener(audioDecodeCallback);
                transcoder.setVolume(0, backgroundAudio.speed);
                transcoder.prepare();
                MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "music", volume + ":" + backgroundAudio.speed + "," + backgroundAudio.startTime + "-" + backgroundAudio.endTime);
            } else {
                audioPipeline = new AudioTranscoder(audioExtractor, null);
                // The range is given in microseconds, 0 to durationMs * 1000.
                audioPipeline.setRange(0, durationMs * 1000);
                audioPipeline.setListener(audioEncodeCallback);
                audioPipeline.setVolume(volume);
                audioFormat = audioExtractor.getTrackFormat(index);
                String mimeType = audioFormat.getString(MediaFormat.KEY_MIME);
                // MPEG audio sources are flagged to the transcoder before it starts.
                if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_MPEG)) {
                    audioPipeline.setMpegSource(true);
                }
                MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "audio", volume);
            }
        }
    }

    /**
     * Builds the encoder, the EGL surface it draws into, the render targets and the effect
     * pipeline; returns 0 on success or 10006 when no encoder codec can be created.
     */
    private int setupVideoEncoder() {
        int rotation = (0 + this.rotation) % 360;
        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "org-size", outputWidth + "x" + outputHeight);
        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "deg-br", 0 + "-" + 3500000);
        int bitrate = (3500000 > maxBitrate ? maxBitrate : 3500000);
        VideoConfiguration.Builder builder = new VideoConfiguration.Builder(RecordMode.MAIN);
        builder.setFps(frameRate);
        builder.setSize(outputWidth, outputHeight);
        builder.setBps(bitrate);
        VideoConfiguration videoConfiguration = builder.build();
        hasVideo = true;
        MediaFormat videoFormat = MediaUtil.getVideoFormat(videoConfiguration);
        if (!hasVideo) {
            return 0;
        }
        String mimeType = MediaUtil.getMimeTypeFor(videoFormat);
        CodecWrapper videoEncoderCodec;
        try {
            videoEncoderCodec = CodecFactory.createVideoEncoderFromFormat(videoFormat);
        } catch (IOException e) {
            Logger.info("TemplateMp4Generator", "Prepare fail, can not init encode MediaCodec:" + Log.getStackTraceString(e));
            return 10006;
        }

        videoEncoder = new Mp4VideoEncoder(videoEncoderCodec);
        // Asking for the encoder's input surface is the preferred path; any throwable switches to
        // buffer input below.
        try {
            encodeSurface = videoEncoder.getInputSurface();
            surfaceInput = true;
        } catch (Throwable throwable) {
            // No input surface: fall back to buffer input with an explicit color format.
            try {
                videoEncoderCodec.release();
            } catch (Throwable ignored) {
            }
            try {
                // The replacement codec is created from the mime type and configured with a color
                // format chosen for buffer input.
                videoEncoderCodec = CodecFactory.createEncoder(mimeType);
            } catch (IOException e) {
                Logger.info("TemplateMp4Generator", "Prepare fail, can not init encode MediaCodec:" + Log.getStackTraceString(e));
                return 10006;
            }
            surfaceInput = false;
            encodeSurface = null;
            int colorFormat = VideoEncoderHelper.selectColorFormat();
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            videoEncoderCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoEncoder = new Mp4VideoEncoder(videoEncoderCodec);
            videoEncoder.setColorFormat(colorFormat);
            Logger.info("TemplateMp4Generator", "get encode surface fail:" + Log.getStackTraceString(throwable));
        }
        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "srf-sup", surfaceInput ? "1" : "0");
        // EGL needs a window surface either way; without an encoder surface it draws into a
        // SurfaceTexture so GL still has a current target.
        eglCore = new EglContextManager();
        if (encodeSurface != null) {
            eglSurface = eglCore.createWindowSurface(encodeSurface);
        } else {
            fallbackTexture = new GlRenderer();
            eglSurface = eglCore.createWindowSurface(fallbackTexture.getSurfaceTexture());
        }
        // The context must be current while the texture, drawers and effect pipeline create their
        // GL objects.
        eglCore.makeCurrent(eglSurface);
        createInputTexture();
        renderTarget = new FrameDrawer(false);
        renderTarget.setInputTexture(textureId);
        // For 90 or 270 degrees width and height swap, so 544x960 becomes 960x544.
        if (rotation == 90 || rotation == 270) {
            renderTarget.setSize(outputHeight, outputWidth);
        } else {
            renderTarget.setSize(outputWidth, outputHeight);
        }
        if (Build.VERSION.SDK_INT < 21) {
            renderTarget.setRotation(0);
        }
        renderTarget.init();

        int width = MediaUtil.getVideoSize(videoConfiguration.width);
        int height = MediaUtil.getVideoSize(videoConfiguration.height);
        drawer = new FrameDrawer();
        if (squareOutput) {
            drawer.setSourceSize(width, width);
        } else if (rotation == 90 || rotation == 270) {
            drawer.setSourceSize(outputHeight, outputWidth);
        } else {
            drawer.setSourceSize(outputWidth, outputHeight);
        }
        drawer.setOutputSize(width, height);
        if (rotation == 90 || rotation == 270) {
            drawer.setSourceSize(outputHeight, outputWidth);
        } else {
            drawer.setSourceSize(outputWidth, outputHeight);
        }
        drawer.setTextureId(renderTarget.getTexture());
        drawer.setOverlayBitmap(overlayBitmap);
        drawer.init();
        // Buffer mode reads the render target back at its size and scales it to the encoder's
        // width and height.
        if (!surfaceInput) {
            frameReader = new FrameReader((Bitmap) null);
            frameReader.setSize(renderTarget.getWidth(), renderTarget.getHeight());
            frameReader.setOutputSize(width, height);
            frameReader.setFlipVertical(false);
            frameReader.init();
            videoEncoder.setSize(width, height);
        }
        if (overlay != null) {
            overlay.setSize(width, height);
            overlay.create();
        }
        videoEncoder.setListener(videoEncodeCallback);

        // The falcon config found by loadConfig is added first, and any extra effect path is
        // appended after it.
        if (falconConfigPath != null) {
            effectEngine.addPath(falconConfigPath);
        }

        if (effectPath != null) {
            effectEngine.appendPath(effectPath);
        }

        // Effects take their time from the frame timestamps through PtsClock.
        effectEngine.setClock(new PtsClock());

        effectEngine.onSizeChanged(renderTarget.getWidth(), renderTarget.getHeight());

        // An EGL context can be current on only one thread, so it is released here and made
        // current again by the ticker thread in encodeVideo.
        eglCore.releaseCurrent();
        return 0;
    }

    /**
     * Called from tryFinish; the EGL surface is destroyed before its context is released, and each
     * field is nulled so a repeat call skips it.
     */
    private void releaseResources() {
        Logger.info("TemplateMp4Generator", "clear.");
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }

        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }

        if (videoInfos != null) {
            videoInfos.clear();
            videoInfos = null;
        }

        if (audioBuffers != null) {
            audioBuffers.clear();
            audioBuffers = null;
        }

        if (audioInfos != null) {
            audioInfos.clear();
            audioInfos = null;
        }

        if (eglSurface != null) {
            eglCore.destroySurface(eglSurface);
            eglSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        if (encodeSurface != null) {
            encodeSurface.release();
            encodeSurface = null;
        }

        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        if (inputTexture != null) {
            inputTexture.release();
            inputTexture = null;
        }

        if (fallbackTexture != null) {
            fallbackTexture.release();
            fallbackTexture = null;
        }

        if (renderTarget != null) {
            renderTarget.release();
            renderTarget = null;
        }

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        if (effectEngine != null) {
            effectEngine.release();
            effectEngine = null;
        }
    }

    private synchronized void reportProgress(int progress) {
        // Only increases of at least one point pass; with 41 reported, another 41 or a lower value
        // is ignored and 42 is reported.
        if (progress - reportedProgress >= 1) {
            reportedProgress = progress;
            Logger.info("TemplateMp4Generator", "Progress: " + reportedProgress);
            if (progressListener != null) {
                progressListener.onProgress(reportedProgress);
            }
        }
    }

    private synchronized void tryFinish() {
        // Runs once per run: the finished flag blocks repeats when both the video and audio
        // callbacks arrive, and a missing stream counts as done.
        if (!finished && (videoFinished || !hasVideo) && (audioOutputDone || !hasAudio)) {
            finished = true;
            releaseResources();
            if (interrupted) {
                Logger.info("TemplateMp4Generator", "interrupted.");
                notifyInterrupted();
            } else {
                Logger.info("TemplateMp4Generator", "finish.");
                notifyFinished();
            }
        }
    }

    /**
     * onProgress gets a percentage of the template duration; exactly one of onInterrupted or
     * onFinished follows when the run ends.
     */
    public interface ProgressListener {
        void onProgress(int progress);

        void onInterrupted();

        void onFinished();
    }

    private void notifyInterrupted() {
        if (progressListener != null) {
            progressListener.onInterrupted();
        }
    }

    private void notifyFinished() {
        if (progressListener != null) {
            progressListener.onFinished();
        }
    }

    private synchronized void tryStartMuxer() {
        // MediaMuxer needs every track added before start, so this waits until each present stream
        // has reported its format.
        if (!muxerStarted && (videoFormat != null || !hasVideo) && (audioFormat != null || !hasAudio)) {
            if (hasVideo) {
                videoTrackIndex = muxer.addTrack(videoFormat);
            }
            if (hasAudio) {
                // When the muxer rejects the audio format, audio is dropped and the file continues
                // with video only.
                try {
                    audioTrackIndex = muxer.addTrack(audioFormat);
                } catch (Exception e) {
                    Logger.error("TemplateMp4Generator", "audio track error:" + Log.getStackTraceString(e));
                    audioTrackIndex = 0;
                    audioFormat = null;
                    hasAudio = false;
                }
            }
            muxer.start();
            muxerStarted = true;
            Logger.info("TemplateMp4Generator", "Muxer start.");
            // Cached video is written as soon as the muxer starts; cached audio waits until
            // writeVideoSample or onEndOfStream write it, except when there is no video.
            if (!hasVideo) {
                if (hasAudio) {
                    flushAudioSamples();
                }
            } else if (hasAudio) {
                flushPendingVideo();
            } else {
                flushPendingVideo();
            }
            Logger.info("TemplateMp4Generator", "Buffer End");
        }
    }

    /**
     * Cached audio older than this video sample goes first, then cached video, then this sample,
     * keeping the output roughly ordered by time.
     */
    private synchronized void writeVideoSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        Logger.info("TemplateMp4Generator", "muxVideo:" + bufferInfo.size);
        if (muxerStarted) {
            if (hasAudio) {
                flushPendingAudio(bufferInfo);
            }
            flushPendingVideo();
            // Empty buffers, such as end-of-stream markers, are not written.
            if (bufferInfo.size > 0) {
                muxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo);
            }
        } else {
            cacheVideoSample(byteBuffer, bufferInfo);
        }
    }

    private synchronized void cacheVideoSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        //Cache video data until the muxer has started.
        EncodedSample sample = MediaUtil.clone(byteBuffer, bufferInfo);
        videoInfos.add(sample.info);
        videoBuffers.add(sample.data);
    }

    private synchronized void flushPendingAudio(MediaCodec.BufferInfo videoBufferInfo) {
        // Write cached audio that is older than the given video sample.
        MediaCodec.BufferInfo audioBufferInfo;
        // Writes cached audio strictly older than the video sample; with video at 80,000 us and
        // audio at 0, 23,219, 46,439, 69,659 and 92,879, the first four are written and the last
        // stays.
        while ((audioBufferInfo = audioInfos.peek()) != null && audioBufferInfo.presentationTimeUs < videoBufferInfo.presentationTimeUs) {
            audioBufferInfo = audioInfos.poll();
            ByteBuffer buffer = audioBuffers.poll();
            muxer.writeSampleData(audioTrackIndex, buffer, audioBufferInfo);
        }
    }

    private synchronized void flushPendingVideo() {
        MediaCodec.BufferInfo bufferInfo;
        // Drains the whole video cache; empty entries are dropped rather than muxed.
        while ((bufferInfo = videoInfos.poll()) != null) {
            ByteBuffer byteBuffer = videoBuffers.poll();
            if (bufferInfo.size > 0) {
                muxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo);
            }
        }
    }

    private synchronized void writeAudioSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Before the muxer starts every sample is cached; afterwards only non-empty samples with
        // non-negative timestamps are written, and none once audio was dropped.
        if (!muxerStarted) {
            cacheAudioSample(byteBuffer, bufferInfo);
        } else if (hasAudio && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
            // Cached audio is written first so it stays ahead of this newer sample.
            flushAudioSamples();
            muxer.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo);
        }
    }

    private synchronized void cacheAudioSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        //Cache audio data until the muxer has started.
        EncodedSample sample = MediaUtil.clone(byteBuffer, bufferInfo);
        audioInfos.add(sample.info);
        audioBuffers.add(sample.data);
    }

    private synchronized void flushAudioSamples() {
        MediaCodec.BufferInfo bufferInfo;
        while ((bufferInfo = audioInfos.poll()) != null) {
            ByteBuffer byteBuffer = audioBuffers.poll();
            // The same filters as live audio: empty samples and negative timestamps are discarded.
            if (bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
                muxer.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo);
            }
        }
    }

    // Percentage of the template duration reached at the given time.
    private int toProgress(long us) {
        // durationMs * 10 turns milliseconds into microseconds per percent; 7,500,000 us of a
        // 15,000 ms template gives 7,500,000 / 150,000 = 50. durationMs must be nonzero, or the
        // long division throws ArithmeticException.
        return (int) ((us - 0L) / (durationMs * 10));
    }

    public void encodeVideo(long pts) {
        // Runs on the ticker thread for each timestamp; it binds the EGL context, renders one
        // frame and releases the context again.
        Logger.info("TemplateMp4Generator", "encodeVideo mpts=" + pts);
        currentPts = pts;
        eglCore.makeCurrent(eglSurface);
        renderTarget.updateTransform(transformMatrix);
        int sourceTexture = renderTarget.getTexture();
        long start = System.currentTimeMillis();
        if (effectEngine != null) {
            // The effect pipeline may return a different texture holding the processed frame; that
            // texture is what gets drawn and encoded.
            sourceTexture = effectEngine.process(renderTarget.getWidth(), renderTarget.getHeight(), sourceTexture, pts);
        }
        Logger.info("TemplateMp4Generator", "cost time = " + (System.currentTimeMillis() - start));
        // The renderer is built on the first frame, when the context is current on the ticker
        // thread.
        if (renderer == null) {
            renderer = new PreviewFilter();
            renderer.initProgram();
        }
        if (filter == null) {
            filter = new DoubleFrameBuffer(renderTarget.getWidth(), renderTarget.getHeight(), false);
        }
        float[] texMatrix = GlMatrix2.createIdentity();
        texMatrix = GlMatrix2.flip(texMatrix, false, true);

        renderer.draw(renderTarget.getWidth(), renderTarget.getHeight(), sourceTexture, texMatrix);
        //Draw to encoder input surface.
        eglCore.setPresentationTime(eglSurface, currentPts * 1000L);
        eglCore.swapBuffers(eglSurface);
        if (!surfaceInput) {
            encodeFrameBuffer(sourceTexture, pts);
        }

        eglCore.releaseCurrent();
    }

    /**
     * An encoder without an input surface gets the frame read back and converted to its YUV
     * layout, as the transcoders do.
     */
    private void encodeFrameBuffer(int texture, long pts) {
        frameReader.setInputTexture(texture);
        frameReader.draw();
        if (frameReader.isReady()) {
            ByteBuffer buffer = frameReader.getBuffer();
            // The copy goes to a heap buffer so array() is available; reading little-endian ints
            // and writing them to a default big-endian buffer reverses the bytes of each 4-byte
            // pixel.
            ByteBuffer frame = ByteBuffer.allocate(buffer.capacity());
            frame.asIntBuffer().put(buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
            videoEncoder.encodeFrame(frame.array(), pts, frameReader.getWidth(), frameReader.getHeight());
        }
    }

    /**
     * The ticker calls onFrame for each timestamp in order and onFinished once after the last.
     */
    public interface FrameCallback {
        void onFrame(long pts);

        void onFinished();
    }



    // Emits frame timestamps from 0 to the end time, one per frame interval.
    private static class FrameTicker extends Thread {
        /**
         * Advances by frameIntervalUs after each frame; frames are produced as fast as the
         * callback returns, not in real time.
         */
        private long nextPts = 0;
        private long endPts;
        private int fps;
        private int frameIntervalUs;
        private FrameCallback callback;

        FrameTicker(long endTimeUs, int frameRate) {
            endPts = endTimeUs;
            fps = frameRate;
            if (fps > 0) {
                // Computed in microseconds. At 25 fps that is 1,000,000 / 25 = 40,000 us; at 30 fps
                // it is 33,333 us.
                // The rate must be positive, otherwise the interval stays 0 and the loop never
                // passes endPts.
                frameIntervalUs = 1000000 / fps;
            }
        }

        public void setCallback(FrameCallback callback) {
            this.callback = callback;
        }

        public void run() {
            // The bound is inclusive, so a frame at exactly endPts is also produced.
            while (nextPts <= endPts) {
                callback.onFrame(nextPts);
                nextPts += frameIntervalUs;
            }
            callback.onFinished();
        }
    }

    /**
     * Creates the texture the render target reads from, with nearest minification, linear
     * magnification and edge clamping; a context must be current.
     */
    private void createInputTexture() {
        int[] textures = new int[1];
        // Checks for GL errors left by earlier calls before the texture work begins.
        GlUtil.checkGlError("glBindTexture mTextureID");
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20
                .GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
    }

    /**
     * Clock handed to the effect pipeline; only time() returns a value, and the control methods do
     * nothing.
     */
    private class PtsClock implements IClock {

        @Override
        public void init() {

        }

        @Override
        public long time() {
            Logger.info("DebugEffectEditor", "IAudioPtsProvider time() currpts:" + currentPts);
            // currentPts is in microseconds, so 40,000 us is reported as 40 ms.
            return currentPts / 1000;
        }

        @Override
        public void update() {
            Logger.info("DebugEffectEditor", "IAudioPtsProvider update():" + currentPts);
        }

        @Override
        public void adjust(long adjust) {

        }

        @Override
        public void pause() {

        }

        @Override
        public void resume() {

        }
    }

}
