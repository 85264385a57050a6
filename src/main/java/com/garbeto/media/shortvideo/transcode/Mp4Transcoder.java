/*
 * Re-encodes an MP4 file into a new MP4 at a chosen size and bitrate. Decoded video frames pass
 * through GL drawing and an effect controller; the audio track is either decoded and re-emitted or
 * composed with music. Callers set the paths, the output size and options, call prepare to open
 * the extractors and the muxer and build the codec and GL chain, then call start. After that,
 * listener callbacks drive the work: encoded samples go to writeVideoSample and writeAudioSample,
 * and samples that arrive before every track's format is known are cached until startMuxerIfReady
 * starts the muxer. Each track reports progress only when it is not ahead of the other, and
 * checkFinished releases everything once every present track is done.
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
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
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;
import com.garbeto.media.gl.FrameBuffer;
import com.garbeto.media.gl.FrameReader;
import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlRenderer;
import com.garbeto.media.gl.FrameDrawer;
import com.garbeto.media.gl.SurfaceRenderer;
import com.garbeto.media.shortvideo.codec.AudioComposeTypes;
import com.garbeto.media.shortvideo.codec.AudioFileComposer;
import com.garbeto.media.shortvideo.codec.Mp4VideoEncoder;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectController;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.soundeffect.compose.Filter;
import com.garbeto.media.soundeffect.compose.SoundEffectComposer;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * API 18 is the level where MediaMuxer and MediaCodec input surfaces appear, and the class depends
 * on both.
 */
@TargetApi(18)
public class Mp4Transcoder {
    private static final String TAG = "Mp4Transcoder";
    /**
     * Used by drawFrame as one wait slice; drawFrame keeps waiting in such slices until a frame
     * arrives, so this is not an overall limit.
     */
    private static final int TIMEOUT_MS = 500;
    /**
     * Passed to the audio decoder's setSpeed, passed as the first value to the composer's
     * setVolume, and recorded in the transcode metadata.
     */
    private float speed = 1f;
    private TranscodeListener listener;
    /**
     * Per-track percentages in 0..100; the video and audio listeners compare them so that reported
     * progress follows the slower track.
     */
    private int videoProgress = 0, audioProgress = 0;
    private boolean hasVideoTrack, hasAudioTrack;
    /**
     * transcodeFinished starts true and means idle, which start requires; interrupted collects an
     * interrupt reported by any stream during one run.
     */
    private boolean videoFinished = true, audioFinished = true, transcodeFinished = true, interrupted = false;
    private String inputPath;
    private String outputPath;
    /**
     * Set only when ensureAudioTrack produced a converted copy; clear deletes that file when the
     * run ends.
     */
    private String convertedPath;
    private MediaMuxer muxer;
    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Track indexes returned by muxer.addTrack, used for every writeSampleData on that track.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;
    private boolean muxerStarted;
    private boolean prepared;
    private GlRenderer inputTextureHolder;
    private GlRenderer outputTextureHolder;
    private Surface encodeSurface;
    private FrameDrawer glRenderer;
    private SurfaceRenderer windowRenderer;
    private FrameReader bitmapRenderer;
    private EglContextManager eglCore;
    private EGLSurface eglSurface;
    private VideoDecoder videoDecoder;
    private Mp4VideoEncoder videoEncoder;
    /**
     * Handshake between frameListener, which runs on the SurfaceTexture callback, and drawFrame on
     * the decoding side: the flag is set under the lock, and drawFrame clears it.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    /**
     * True when the encoder supplied an input surface and frames are drawn straight into it; false
     * when frames are read back as pixels and pushed to the encoder as arrays.
     */
    private boolean surfaceInput = false;
    public static int waitTimeoutMs = TIMEOUT_MS;
    private int progress;
    /**
     * Sum of the segment lengths in microseconds, built by buildSegments; toPercent divides by it.
     */
    private long totalDurationUs;
    private long sourceDurationMs;
    private int srcWidth;
    private int srcHeight;
    private int outWidth;
    private int outHeight;
    /**
     * Passed to updateTexImage and to the frame drawer on every frame.
     */
    private float[] transformMatrix = GlMatrix.createIdentity();
    private Bitmap overlayBitmap;
    private FrameBuffer extraFilter;
    private Context context;
    private EffectController effectManager;
    private EffectItem musicConfig;
    /**
     * Only one of videoSource and clipSource is kept: each setter clears the other.
     */
    private TimeRemapper videoSource;
    private SpeedSegment clipSource;
    private EmptyMarker musicSource;
    private boolean hasMusicFlag = false;
    /**
     * While true, buildSegments covers the whole source timeline instead of cutting out
     * timeRanges.
     */
    private boolean useWholeTimelineFlag = true;
    private AudioFileComposer audioEncoder;
    private SoundEffectComposer musicTranscoder;
    private AudioDecoder audioDecoder;

    private ArrayList<Segment> segments = new ArrayList<>();
    /**
     * Each entry is a {start, end} pair in microseconds; validateTimeRanges fixes the rules they
     * must follow.
     */
    private List<Long[]> timeRanges = new ArrayList<>();
    private String segmentDesc;
    private int maxBitrate;
    private boolean keepAspect = false;
    private boolean rectClipFlag = false;
    /**
     * Crop rectangle in source pixels, turned into normalized texture coordinates when rect
     * clipping is on.
     */
    private float cropX;
    private float cropTop;
    private float cropOffsetX;
    private float cropOffsetY;
    /**
     * Caller rotation in degrees, added to the file's own rotation to form the orientation hint.
     */
    private int rotation;
    private boolean watermarkFlag = false;
    private int watermarkOffset;
    private Bitmap watermarkBitmap;
    private FrameBuffer watermarkFilter;

    // Surface callback of input
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Runs on the SurfaceTexture callback thread. drawFrame must have cleared the flag; if
            // a second frame arrives before the previous one was consumed, this throws instead of
            // letting the frame be silently overwritten.
            synchronized (frameLock) {
                if (frameAvailable) {
                    throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
                }
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }
    };
    // Listens to the intermediate results of the video coding process
    private Mp4VideoEncoder.EncoderListener videoEncodeListener = new Mp4VideoEncoder.EncoderListener() {
        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            // writeVideoSample may change bufferInfo.presentationTimeUs in place through
            // videoSource, so the percentage below is computed from the remapped time.
            writeVideoSample(buffer, bufferInfo);
            videoProgress = toPercent(bufferInfo.presentationTimeUs);
            Logger.d(TAG, "onVideoData mVideoProgress=" + videoProgress);
            // Reports only when video is not ahead of audio, so the listener sees the slower
            // track's progress.
            if (videoProgress <= audioProgress) {
                notifyProgress(videoProgress);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaFormat newFormat) {
            Logger.d(TAG, "Video format arrive:" + newFormat);
            // The muxer needs the encoder's output format for every present track before it can
            // start, so each format arrival tries to start it.
            videoFormat = newFormat;
            startMuxerIfReady();
        }

        @Override
        public void onEndOfStream(boolean interrupt) {
            if (interrupt) {
                Logger.d(TAG, "Video encode interrupted.");
            } else {
                Logger.d(TAG, "Video encode finish.");
            }
            videoFinished = true;
            // An interrupt reported by any stream is kept, so onInterrupted is chosen when either
            // stream was interrupted.
            interrupted = interrupted || interrupt;
            // Audio samples held back by flushAudioBefore, waiting for a later video timestamp,
            // are written here because no more video will come.
            if (hasAudioTrack) {
                flushAudioCache();
            }
            checkFinished();
        }
    };
    // Listens to the intermediate results of the video decoding process
    private VideoDecoder.Listener videoDecodeListener = new VideoDecoder.Listener() {

        @Override
        public void onFrame(MediaCodec.BufferInfo bufferInfo) {
            long inputTimeUs = bufferInfo.presentationTimeUs;
            // Clip mode: when decoding reaches the clip end and repeats remain, the frame is
            // dropped and decoding restarts from the clip start. The last pass maps source time to
            // output time.
            if (clipSource != null) {
                inputTimeUs = bufferInfo.presentationTimeUs;
                // Example: a clip from 2 s to 4 s with repeats remaining. A frame at 4 s counts
                // one repeat and seeks back to 2 s, so the section plays again until
                // isRepeatFinished turns true.
                if (inputTimeUs >= clipSource.getEndTime() && !clipSource.isRepeatFinished()) {
                    clipSource.incrementRepeat();
                    videoDecoder.seekTo(clipSource.getStartTime());
                    // The dropped frame is on the surface already; it is latched and not drawn,
                    // so the surface can take the next one.
                    eglCore.makeCurrent(eglSurface);
                    drawFrame(transformMatrix);
                    eglCore.makeNothingCurrent();
                    return;
                } else {
                    // Source time becomes output time for the repeated clip. Decoding stops once
                    // the mapped time runs past the span of the segments. Example: segments
                    // 0..10,000,000 us and a mapped time of 10,033,000 give 10,033,000 >
                    // 10,000,000, so the decoder stops.
                    inputTimeUs = clipSource.mapToOutputTime(inputTimeUs);
                    Segment firstS = segments.get(0);
                    Segment lastS = segments.get(segments.size() - 1);
                    if ((inputTimeUs - firstS.startTime) > (lastS.endTime - firstS.startTime)) {
                        videoDecoder.stop();
                    }
                }
            }


            // GL calls need the EGL context current on this thread; it is released again at the
            // end of the method.
            eglCore.makeCurrent(eglSurface);
            // Waits for the decoder's frame and latches it into the input texture; the frame
            // drawer then renders it into its own output texture.
            drawFrame(transformMatrix);
            glRenderer.draw(transformMatrix);
            int textureId = glRenderer.getOutputTexture();
            if (effectManager != null) {
                // The effect controller receives the frame time in microseconds and may return a
                // different texture, which replaces the one drawn from here on.
                textureId = effectManager.process(glRenderer.getWidth(), glRenderer.getHeight(), textureId, inputTimeUs);
            }
            if (surfaceInput) {
                windowRenderer.setTextureId(textureId);
                windowRenderer.draw();
                if (extraFilter != null) {
                    extraFilter.draw();
                }
                if (watermarkFilter != null) {
                    watermarkFilter.draw();
                }
                // EGL presentation time is in nanoseconds, so the microsecond time is multiplied
                // by 1000; for example, 40,000 us becomes 40,000,000 ns. Swapping buffers then
                // submits the frame to the encoder's surface.
                eglCore.setPresentationTime(eglSurface, inputTimeUs * 1000);
                eglCore.swapBuffers(eglSurface);
            } else {
                // Readback path: the frame reader renders offscreen and exposes the pixels when a
                // frame is ready.
                bitmapRenderer.draw();
                if (bitmapRenderer.hasFrame()) {
                    ByteBuffer buffer = bitmapRenderer.getBuffer();
                    // Reads the pixels as ints in little-endian order and writes them into a
                    // big-endian heap buffer, so the 4 bytes of each pixel come out reversed (b0
                    // b1 b2 b3 becomes b3 b2 b1 b0). A heap buffer is used because array() is
                    // needed.
                    ByteBuffer targetNum = ByteBuffer.allocate(buffer.capacity());
                    targetNum.asIntBuffer().put(buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
                    videoEncoder.encodeFrame(targetNum.array(), inputTimeUs, bitmapRenderer.getWidth(), bitmapRenderer.getHeight());
                }
            }
            eglCore.makeNothingCurrent();
        }

        @Override
        public void onFinished(boolean interrupt) {
            if (interrupt) {
                Logger.d(TAG, "Video decode interrupted.");
            } else {
                Logger.d(TAG, "Video decode finish.");
            }
            videoDecodeFinished = true;
            // The interrupt flag is forwarded so the encoder can end its stream the same way.
            videoEncoder.stop(interrupt);
        }
    };
    private boolean videoDecodeFinished = true;
    private AudioDecoder.Listener audioDecodeListener = new AudioDecoder.Listener() {
        // Starts at 0 and is not reset by start, so a sample stamped 0, or any sample whose time
        // does not move forward, is skipped.
        private long lastAudioTimeUs;

        @Override
        public void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            if (bufferInfo.presentationTimeUs <= lastAudioTimeUs) {
                return;
            }
            lastAudioTimeUs = bufferInfo.presentationTimeUs;
            writeAudioSample(buffer, bufferInfo);
            audioProgress = (int) toPercent(bufferInfo.presentationTimeUs);
            if (audioProgress <= videoProgress) {
                notifyProgress(audioProgress);
            }
        }

        @Override
        public void onAudioFormatChange(MediaFormat newFormat) {
            Logger.d(TAG, "Audio format arrive:" + newFormat);
            audioFormat = newFormat;
            startMuxerIfReady();
        }

        @Override
        public void onAudioFinished(boolean interrupt) {
            if (interrupt) {
                Logger.d(TAG, "Audio interrupted.");
            } else {
                Logger.d(TAG, "Audio finish.");
            }
            audioFinished = true;
            interrupted = interrupted || interrupt;
            checkFinished();

        }
    };

    private AudioComposeTypes.AudioComposeListener audioEncodeListener = new AudioComposeTypes.AudioComposeListener() {

        @Override
        public void onProgress(float progress) {
            // The composer reports a fraction; for example, 0.375 becomes 37 after the int cast.
            audioProgress = (int) (progress * 100);
            Logger.d(TAG, "mAudioProgress:" + audioProgress);
            if (audioProgress <= videoProgress) {
                notifyProgress(audioProgress);
            }
        }

        @Override
        public void onFormatChanged(MediaFormat mediaFormat) {
            Logger.d(TAG, "Audio format arrive:" + mediaFormat);
            audioFormat = mediaFormat;
            startMuxerIfReady();
        }

        @Override
        public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            // Buffers with no bytes are neither written nor counted toward progress.
            if (bufferInfo.size > 0) {
                writeAudioSample(buffer, bufferInfo);
                audioProgress = (int) toPercent(bufferInfo.presentationTimeUs);
                if (audioProgress <= videoProgress) {
                    notifyProgress(audioProgress);
                }
            }
        }

        @Override
        public void onFinished(boolean interrupt) {
            if (interrupt) {
                Logger.d(TAG, "Audio interrupted.");
            } else {
                Logger.d(TAG, "Audio finish.");
            }
            audioFinished = true;
            interrupted = interrupted || interrupt;
            checkFinished();
        }
    };


    public Mp4Transcoder(Context ctx) {
        context = ctx;
        // The effect controller exists from construction, so setEffect and setCustomSource can be
        // called before prepare; clear releases it at the end of a run.
        effectManager = new EffectController(ctx);
    }

    public void setVideoSource(TimeRemapper source) {
        // A null source is ignored, so the previous source stays.
        if (source != null) {
            videoSource = source;
            clipSource = null;
        }
    }

    public void setClipSource(SpeedSegment source) {
        if (source != null) {
            // Stores the result of copy() and resets its repeat state, so each transcode starts
            // counting repeats afresh.
            clipSource = source.copy();
            clipSource.resetRepeat();
            videoSource = null;
        }
    }

    public void setOutputSize(int width, int height) {
        outWidth = width;
        outHeight = height;
    }

    /**
     * Selects the rect-clip video configuration. In surface mode the video is drawn into the lower
     * outHeight minus offset rows, and the watermark filter draws afterwards. Example: 720x1280
     * with offset 80 puts the video in 720x1200 at the bottom, since a GL viewport starts at the
     * lower left.
     */
    public void setWatermark(Bitmap bitmap, int offset) {
        watermarkOffset = offset;
        watermarkFlag = true;
        watermarkBitmap = bitmap;
    }

    /**
     * Compared with the source bitrate divided by 1000. It starts at 0, and any positive source
     * value is then lowered to it.
     */
    public void setMaxBitrate(int b) {
        maxBitrate = b;
    }

    /**
     * If the file has no audio track, or the track lookup throws, the file is converted to
     * filePath + ".mp4" and the transcode reads that copy; the caller's file stays as it is.
     */
    private void ensureAudioTrack(String filePath) {
        // A missing file triggers no conversion; prepare then rejects the path with 10001.
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.d(TAG, "Prepare fail, error input file");
            return;
        }

        // Local names shadow the fields: this extractor only probes for an audio track and is
        // always released in finally.
        int audioTrackIndex = -1;
        MediaExtractor audioExtractor = null;
        try {
            audioExtractor = MediaUtil.createExtractor(filePath);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            Logger.e(TAG, "get audio track error:" + Log.getStackTraceString(e));
        } finally {
            if (audioExtractor != null) {
                audioExtractor.release();
            }
        }

        // -1 also results when the lookup threw, so an unreadable audio track is treated as
        // absent.
        if (audioTrackIndex == -1) {
            // No audio track: convert the file and read the result
            String newOutputPath = filePath+".mp4";
            Mp4Converter converter = new Mp4Converter(filePath, newOutputPath);
            // If conversion fails, inputPath stays the original file and no copy is recorded for
            // deletion.
            if (converter.convert()) {
                inputPath = convertedPath = newOutputPath;
            }
        }
    }

    public void setPaths(String input, String output) {
        // The input may be read from a converted copy, see ensureAudioTrack.
        inputPath = input;
        outputPath = output;
        ensureAudioTrack(input);
    }

    public void setOverlay(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }

    public void setFilter(FrameBuffer filter) {
        extraFilter = filter;
    }

    public void setMusic(EffectItem config) {
        // A null config is ignored. Once set, hasMusicFlag stays true for this instance.
        if (config != null) {
            musicConfig = config;
            hasMusicFlag = true;
        }
    }

    public void setMusicSource(EmptyMarker source) {
        if (source != null) {
            musicSource = source;
            // Only a Filter with tracks has sound to compose; other sources need setMusic.
            if (source instanceof Filter && ((Filter) source).getTracks().size() > 0) {
                hasMusicFlag = true;
            }
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setListener(TranscodeListener listener) {
        this.listener = listener;
    }

    /**
     * Accepts an empty or null list. Each pair needs 0 <= start <= end, and each end must not fall
     * below the previous end. Example: {0,2s},{5s,6s} passes; {3,1} fails; {0,5},{1,4} fails
     * because 4 < 5; {0,5},{3,8} passes.
     */
    private boolean validateTimeRanges() {
        if (timeRanges == null || timeRanges.size() == 0) {
            return true;
        }

        long last = 0;
        for (int i = 0; i < timeRanges.size(); i++) {
            Long[] tr = timeRanges.get(i);
            if (tr == null || tr.length != 2) {
                return false;
            }

            if (tr[0] > tr[1] || tr[0] < 0) {
                return false;
            }

            if (tr[1] < last) {
                return false;
            }

            last = tr[1];
        }

        return true;
    }

    /**
     * tdUs is the source length in microseconds. In whole-timeline mode, segments already in the
     * list are kept, or else one 0..tdUs segment is added. Otherwise the ranges are cut out and
     * the gaps become segments. Example with tdUs = 10 s and ranges {0,2},{5,6}: the first range
     * starts at 0, so endTime = 2. Then 2..5 is added, endTime = 6, and as the last range ends
     * before 10, 6..10 is added, for a total of 7 s.
     */
    private void buildSegments(long tdUs) {
        if (segments == null) {
            segments = new ArrayList<>();
        }

        // Only the total is reset here; segments keep whatever the list already holds.
        totalDurationUs = 0;
        if (useWholeTimelineFlag) {
            if (segments.size() != 0) {
                for (Segment seg:segments) {
                    segmentDesc += ";" + seg.startTime + "-" + seg.endTime;
                    totalDurationUs += seg.duration;
                }
            } else {
                segments.add(new Segment(0, tdUs));
                segmentDesc += "0-" + tdUs;
                totalDurationUs += tdUs;
            }
        } else {
            long endTime = 0;
            Long[] ts;
            for (int i = 0; i < timeRanges.size(); i++) {
                ts = timeRanges.get(i);
                // A first range that does not start at 0 takes the other branch, which keeps
                // 0..start as a segment; for example, {3,4} in 10 s yields 0..3 and 4..10.
                if (i == 0 && 0 == ts[0]){
                    endTime = ts[1];
                    if ((timeRanges.size()-1) == i && ts[1] < tdUs) {
                        segments.add(new Segment(ts[1].longValue(), tdUs));
                        segmentDesc += "," + ts[1] + "-" + tdUs;
                        totalDurationUs += (tdUs - ts[1].longValue());
                    }
                } else {
                    long nextRangeStartUs = ts[0];
                    segments.add(new Segment(endTime, nextRangeStartUs));
                    totalDurationUs += (nextRangeStartUs - endTime);
                    segmentDesc += "," + endTime + "-" + nextRangeStartUs;
                    endTime = ts[1];
                    if ((timeRanges.size()-1) == i && ts[1] < tdUs) {
                        segments.add(new Segment(ts[1].longValue(), tdUs));
                        totalDurationUs += (tdUs - ts[1].longValue());
                        segmentDesc += "," + ts[1] + "-" + tdUs;
                    }
                }
            }
        }
    }

    public synchronized void setCustomSource(EffectConfig2 cfg) {
        effectManager.setTimeline(cfg);
    }


    /**
     * Start preparing the transcoding
     */
    public int prepare() {
        Logger.d(TAG, "prepare start.");
        prepared = false;
        // Return codes: 10000 success, 10001 bad path or missing file, 10002 invalid time ranges,
        // 10003 zero size, 10004 no tracks, 10005 or 10006 codec creation failure, 10007 muxer
        // failure, 10008 no video track.
        if (outHeight == 0 || outWidth == 0) {
            Logger.d(TAG, "Prepare fail, error size");
            return 10003;
        }
        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath)) {
            Logger.d(TAG, "Prepare fail, error path");
            return 10001;
        }
        File file = new File(inputPath);
        if (!file.exists()) {
            Logger.d(TAG, "Prepare fail, error input file");
            return 10001;
        }
        if (!validateTimeRanges()) {
            Logger.d(TAG, "Prepare fail, error time");
            return 10002;
        }

        // Start to setup extractors
        int audioTrackIndex = -1;
        // Audio and video each get their own extractor, because each one selects a single track
        // and is read independently.
        try {
            audioExtractor = MediaUtil.createExtractor(inputPath);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            Logger.e(TAG, "get audio track error:" + Log.getStackTraceString(e));
        }

        int videoTrackIndex = -1;
        try {
            videoExtractor = MediaUtil.createExtractor(inputPath);
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            Logger.e(TAG, "get video track error:" + Log.getStackTraceString(e));
        }

        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.d(TAG, "Prepare fail, no track");
            releasePrepareResources();
            return 10004;
        }

        // Start to setup muxer
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Logger.d(TAG, "Prepare fail, fai to start muxer");
            releasePrepareResources();
            return 10007;
        }

        // setupVideo returns 10008 when there is no video track, so an audio-only input fails
        // here. It also builds segments and sourceDurationMs, which setupAudio uses next.
        int code = setupVideo(videoTrackIndex);
        if (10000 != code) {
            releasePrepareResources();
            return code;
        }

        setupAudio(audioTrackIndex);

        // Fresh per-track caches for each prepare; samples wait in them until the muxer starts.
        videoBufferCache = new LinkedList<>();
        videoInfoCache = new LinkedList<>();
        audioBufferCache = new LinkedList<>();
        audioInfoCache = new LinkedList<>();
        prepared = true;
        Logger.d(TAG, "prepare success");

        return 10000;
    }

    private void releasePrepareResources() {
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Start the transcoding or processing
     */
    public void start() {
        Logger.d(TAG, "start.");
        // Calls without a successful prepare, or made while a run is in progress, are ignored.
        if (!prepared) {
            Logger.d(TAG, "It haven't prepared before.");
            return;
        }

        if (!transcodeFinished) {
            Logger.d(TAG, "Transformer already in transforming.");
            return;
        }

        // Resets the per-run state so checkFinished and the muxer start logic begin from scratch.
        muxerStarted = false;
        videoFinished = false;
        videoDecodeFinished = false;
        audioFinished = false;
        transcodeFinished = false;
        interrupted = false;
        progress = 0;

        if (hasVideoTrack) {
            videoDecoder.start();
            // Passes true when frames will be pushed as pixel arrays instead of drawn into the
            // input surface.
            videoEncoder.start(!surfaceInput);
        }

        if (hasAudioTrack) {
            if (hasMusicFlag) {
                if (musicSource != null && (musicSource instanceof Filter) && ((Filter)musicSource).getTracks().size() > 0) {
                    musicTranscoder.start();
                } else {
                    audioEncoder.start();
                }
            } else {
                audioDecoder.start();
            }
        }
    }

    private void setupAudio(int audioTrackIndex) {
        // This local is the source track format; the audioFormat field holds the encoder output
        // format used by the muxer.
        MediaFormat audioFormat = null;
        if (audioTrackIndex != -1) {
            hasAudioTrack = true;
            audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            Logger.d(TAG, "Copy audio, format:" + audioFormat);
            MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "audioFormat", audioFormat.toString());
        }
        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "audioTrack", String.valueOf(audioTrackIndex));

        if (hasAudioTrack) {
            if (hasMusicFlag) {
                if (musicSource != null && (musicSource instanceof Filter) && ((Filter)musicSource).getTracks().size() > 0) {
                    musicTranscoder = new SoundEffectComposer(audioExtractor);
                    musicTranscoder.setCallback(audioEncodeListener);
                    musicTranscoder.setContainer((Filter)musicSource);
                    if (musicConfig != null) {
                        // The music clip's end is set to the source duration in milliseconds.
                        musicConfig.endTime = sourceDurationMs;
                    }
                    musicTranscoder.setAudioClip(musicConfig);
                    if (musicConfig != null) {
                        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "music", speed+":"+musicConfig.speed+","+musicConfig.startTime+"-"+musicConfig.endTime);
                    }
                } else {
                    VideoMetadata metadata = new VideoMetadata(inputPath, false);
                    // Relies on musicConfig from setMusic, since its speed and times are read
                    // below.
                    audioEncoder = new AudioFileComposer(context, audioExtractor, musicConfig, metadata.getDuration());
                    audioEncoder.setComposeListener(audioEncodeListener);
                    audioEncoder.setVolume(speed, musicConfig.speed);
                    audioEncoder.prepare();
                    MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "music", speed+":"+musicConfig.speed+","+musicConfig.startTime+"-"+musicConfig.endTime);
                }
            } else {
                audioDecoder = new AudioDecoder(audioExtractor, audioFormat);

                audioDecoder.setSegments(segments);
                audioDecoder.setListener(audioDecodeListener);
                audioDecoder.setSpeed(speed);
                // MP3 input is flagged for the decoder.
                if (audioFormat.getString(MediaFormat.KEY_MIME).equals("audio/mpeg")) {
                    audioDecoder.setMp3(true);
                }
                MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "audio", speed+segmentDesc);
            }
        }
    }

    private int setupVideo(int videoTrackIndex) {
        VideoMetadata metadata = new VideoMetadata(inputPath, false);
        srcWidth = metadata.getWidth();
        srcHeight = metadata.getHeight();
        sourceDurationMs = metadata.getDuration();
        // Duration goes from milliseconds to microseconds for the segments.
        buildSegments(sourceDurationMs * 1000);
        int orientation = metadata.getRotation();
        int outBitrate = metadata.getBitrate()/1000;
        // Example: caller rotation 90 with file rotation 270 gives 360 % 360 = 0.
        int orientationHint = (rotation + orientation) % 360;
        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "org-size", srcWidth+"x"+srcHeight);
        MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "deg-br", orientation+"-"+outBitrate);
        if (outBitrate > maxBitrate) {
            outBitrate = maxBitrate;
        }

        VideoConfiguration configuration;
        if (rectClipFlag || watermarkFlag) {
            configuration = MediaUtil.createVideoConfigurationForRectClip(metadata, outWidth, outHeight, outBitrate);
        } else {
            configuration = MediaUtil.createVideoConfiguration(metadata, outWidth, outHeight, outBitrate, rotation, keepAspect);
        }

        if (videoTrackIndex != -1) {
            hasVideoTrack = true;
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            // The rotation key is written only when the caller asked for a rotation.
            if (rotation > 0) {
                videoFormat.setInteger("rotation-degrees", orientationHint);
            }
            Logger.d(TAG, "Copy video format:" + videoFormat);

            MediaFormat newFormat = MediaUtil.getVideoFormat(configuration);
            MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "vid-form", videoFormat.toString());
            if (hasVideoTrack) {
                CodecWrapper decoder;
                try {
                    decoder = CodecFactory.createDecoder(videoFormat);
                } catch (IOException e) {
                    Logger.d(TAG, "Prepare video fail, can not init decode MediaCodec:" + Log.getStackTraceString(e));
                    return 10005;
                }
                String mime = MediaUtil.getMimeTypeFor(newFormat);
                CodecWrapper encoder;
                try {
                    encoder = CodecFactory.createVideoEncoderFromFormat(newFormat);

                } catch (IOException e) {
                    decoder.release();
                    Logger.d(TAG, "Prepare fail, can not init encode MediaCodec:" + Log.getStackTraceString(e));
                    return 10006;
                }

                // First tries surface input; if that throws, the encoder is released and
                // recreated, then configured by hand for byte input with the color format chosen
                // by the helper.
                videoEncoder = new Mp4VideoEncoder(encoder);
                try {
                    encodeSurface = videoEncoder.getInputSurface();
                    surfaceInput = true;
                } catch (Throwable t) {
                    // A failure while releasing the first encoder is ignored so the fallback can
                    // continue.
                    try {
                        encoder.release();
                    } catch (Throwable tt) {
                    }
                    try {
                        encoder = CodecFactory.createEncoder(mime);
                    } catch (IOException e2) {
                        decoder.release();
                        Logger.d(TAG, "Prepare fail, can not init encode MediaCodec:" + Log.getStackTraceString(e2));
                        return 10006;
                    }
                    surfaceInput = false;
                    encodeSurface = null;
                    int mColorFormat = VideoEncoderHelper.selectColorFormat();
                    newFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);

                    encoder.configure(newFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    videoEncoder = new Mp4VideoEncoder(encoder);
                    videoEncoder.setColorFormat(mColorFormat);
                    Logger.d(TAG, "get encode surface fail:" + Log.getStackTraceString(t));
                }

                MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "srf-sup", surfaceInput?"1":"0");
                // In surface mode EGL draws into the encoder's surface. In readback mode it draws
                // into an offscreen GlRenderer surface, so a window surface exists either way.
                eglCore = new EglContextManager();
                if (surfaceInput && encodeSurface != null) {
                    eglSurface = eglCore.createWindowSurface(encodeSurface);
                } else {
                    outputTextureHolder = new GlRenderer();
                    eglSurface = eglCore.createWindowSurface(outputTextureHolder.getSurface());
                }

                // The context stays current while the GL objects below are built and is released
                // at the end of the method.
                eglCore.makeCurrent(eglSurface);
                inputTextureHolder = new GlRenderer();
                inputTextureHolder.setOnFrameAvailableListener(frameListener);
                // The decoder renders into the input texture's surface, and frameListener wakes
                // drawFrame for each frame.
                decoder.configure(videoFormat, inputTextureHolder.getSurface(), null, 0);
                videoDecoder = new VideoDecoder(videoExtractor, decoder);
                videoDecoder.setSegments(segments);
                glRenderer = new FrameDrawer();
                glRenderer.setInputTexture(inputTextureHolder.getTextureId());
                // For 90 and 270 degrees, width and height are swapped so the drawn frame is
                // upright.
                if (orientationHint == 90 || orientationHint == 270) {
                    glRenderer.setSize(srcHeight, srcWidth);
                } else {
                    glRenderer.setSize(srcWidth, srcHeight);
                }

                // Below API 21 the frame is counter-rotated in GL by the file's rotation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    glRenderer.setRotation(-orientation);
                }
                glRenderer.init();
                int dstWidth = MediaUtil.getVideoSize(configuration.width);
                int dstHeight = MediaUtil.getVideoSize(configuration.height);
                if (surfaceInput) {
                    windowRenderer = new SurfaceRenderer();
                    if (keepAspect) {
                        windowRenderer.setInputSize(dstWidth, dstWidth);
                    } else if (orientationHint == 90 || orientationHint == 270) {
                        windowRenderer.setInputSize(srcHeight, srcWidth);
                    } else {
                        windowRenderer.setInputSize(srcWidth, srcHeight);
                    }
                    windowRenderer.setOutputSize(dstWidth, dstHeight);
                    if (watermarkFlag) {
                        watermarkFilter = new FrameBuffer();
                        watermarkFilter.setSize(outWidth, outHeight);
                        watermarkFilter.setBitmap(watermarkBitmap);
                        watermarkFilter.init();

                        windowRenderer.setViewportEnabled(true);
                        windowRenderer.setViewport(0, 0, outWidth, outHeight - watermarkOffset);
                        windowRenderer.setInputSize(outWidth, outHeight - watermarkOffset);
                        windowRenderer.setOutputSize(outWidth, (outHeight - watermarkOffset));
                    }

                    // Crop becomes normalized texture coordinates. For unrotated 1920x1080 video,
                    // x = cropX/1920 and y = (1080 - cropTop)/1080, with y flipped because texture
                    // y rises from the bottom. Example: cropX 480, width 960, top 0, height 540
                    // gives x 0.25..0.75 and y 1.0..0.5.
                    if (rectClipFlag) {
                        int videoWidth, videoHeight;
                        if (orientationHint == 90 || orientationHint == 270) {
                            videoWidth = srcWidth;
                            videoHeight = srcHeight;
                        } else {
                            videoWidth = srcHeight;
                            videoHeight = srcWidth;
                        }
                        int ow = MediaUtil.getVideoSize(dstHeight);
                        int oh = MediaUtil.getVideoSize(dstWidth);
                        float[] coords = {
                                cropX/videoHeight, (videoWidth-cropTop)/videoWidth,
                                cropX/videoHeight, (videoWidth-cropTop-cropOffsetY)/videoWidth,
                                (cropX+cropOffsetX)/videoHeight, (videoWidth-cropTop)/videoWidth,
                                (cropX+cropOffsetX)/videoHeight, (videoWidth-cropTop-cropOffsetY)/videoWidth,
                        };

                        windowRenderer.setTextureCoords(GlMatrix.createFloatBuffer(coords));
                        windowRenderer.setViewportEnabled(true);
                        windowRenderer.setViewport(0, 0, Math.min(oh, ow), Math.max(oh, ow));
                    } else if (keepAspect) {
                        // Fits the source inside the output. Example: 1920x1080 into 720x1280
                        // gives width 720 and height 1080*720/1920 = 405 before getVideoSize; the
                        // else branch then centers a 720x405 viewport at y = 157.
                        int width, height;
                        if (srcWidth > srcHeight) {
                            width = dstWidth;
                            height = srcHeight * dstWidth / srcWidth;
                            height = MediaUtil.getVideoSize(height);
                        } else {
                            height = dstHeight;
                            width = srcWidth * dstHeight / srcHeight;
                            width = MediaUtil.getVideoSize(width);
                        }

                        windowRenderer.setViewportEnabled(true);
                        if (srcWidth>srcHeight && (orientationHint==90 || orientationHint==270) || srcWidth<srcHeight && orientationHint==0) {
                            windowRenderer.setViewport((Math.abs(width-height)/2), 0, Math.min(width, height), Math.max(width, height));
                        } else {
                            windowRenderer.setViewport(0, (Math.abs(width-height)/2), Math.max(width, height), Math.min(width, height));
                        }
                    } else if (orientationHint == 90 || orientationHint == 270) {
                        windowRenderer.setInputSize(srcHeight, srcWidth);
                    } else {
                        windowRenderer.setInputSize(srcWidth, srcHeight);
                    }

                    // Starts with the frame drawer's texture; onFrame sets the effect result
                    // before every draw.
                    windowRenderer.setTextureId(glRenderer.getOutputTexture());
                    windowRenderer.setOverlay(overlayBitmap);

                    windowRenderer.init();

                    if (extraFilter != null) {
                        extraFilter.setSize(dstWidth, dstHeight);
                        extraFilter.init();
                    }
                } else {
                    bitmapRenderer = new FrameReader(glRenderer.getOutputTexture(), overlayBitmap);
                    if (orientationHint == 90 || orientationHint == 270) {
                        if (keepAspect) {
                            bitmapRenderer.setInputSize(dstHeight, dstWidth);
                        } else {
                            bitmapRenderer.setInputSize(srcHeight, srcWidth);
                        }
                    } else {
                        if (keepAspect) {
                            bitmapRenderer.setInputSize(dstHeight, dstHeight);
                        } else {
                            bitmapRenderer.setInputSize(srcWidth, srcHeight);
                        }
                    }
                    bitmapRenderer.setOutputSize(dstWidth, dstHeight);

                    if (keepAspect) {
                        int width, height;
                        if (srcWidth > srcHeight) {
                            width = dstWidth;
                            height = srcHeight * dstWidth / srcWidth;
                            height = MediaUtil.getVideoSize(height);
                        } else {
                            height = dstHeight;
                            width = srcWidth * dstHeight / srcHeight;
                            width = MediaUtil.getVideoSize(width);
                        }
                        bitmapRenderer.setViewportEnabled(true);
                        bitmapRenderer.setClearEnabled(true);
                        if (srcWidth>srcHeight && (orientationHint==90 || orientationHint==270) || srcWidth<srcHeight && orientationHint==0) {
                            bitmapRenderer.setViewport((Math.abs(width-height)/2), 0, Math.min(width, height), Math.max(width, height));
                        } else {
                            bitmapRenderer.setViewport(0, (Math.abs(width-height)/2), Math.max(width, height), Math.min(width, height));
                        }
                    }

                    // Byte input needs the frame size for each encodeFrame.
                    videoEncoder.setSize(dstWidth, dstHeight);
                    bitmapRenderer.setFlipped(false);
                    if (extraFilter != null) {
                        extraFilter.setSize(dstWidth, dstHeight);
                        bitmapRenderer.setFilter(extraFilter);
                    }
                    bitmapRenderer.init();
                }
                videoEncoder.setListener(videoEncodeListener);
                videoDecoder.setListener(videoDecodeListener);
                // Effects work at the frame drawer's size, which is the source size with width and
                // height swapped for 90 and 270 degrees.
                effectManager.setSize(glRenderer.getWidth(), glRenderer.getHeight());
                eglCore.makeNothingCurrent();
            }
        } else {
            return 10008;
        }
        return 10000;
    }


    /**
     * Runs once, from checkFinished. The EGL surface is released before the context that owns it.
     */
    private void clear() {
        Logger.d(TAG, "clear.");
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }

        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }

        if (videoInfoCache != null) {
            videoInfoCache.clear();
            videoInfoCache = null;
        }

        if (audioBufferCache != null) {
            audioBufferCache.clear();
            audioBufferCache = null;
        }

        if (audioInfoCache != null) {
            audioInfoCache.clear();
            audioInfoCache = null;
        }

        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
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

        if (inputTextureHolder != null) {
            inputTextureHolder.release();
            inputTextureHolder = null;
        }

        if (outputTextureHolder != null) {
            outputTextureHolder.release();
            outputTextureHolder = null;
        }

        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }

        if (effectManager != null) {
            effectManager.release();
        }

        if (convertedPath != null) {
            new File(convertedPath).delete();
        }
    }

    /**
     * Waits in TIMEOUT_MS slices until frameListener sets the flag, so it blocks for as long as no
     * frame arrives; an interrupt is logged and waiting continues. updateTexImage runs outside the
     * lock.
     */
    private void drawFrame(float[] trans) {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(TIMEOUT_MS);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            frameAvailable = false;
        }

        inputTextureHolder.updateTexImage(trans);
    }

    private synchronized void notifyProgress(int value) {
        // Reports changes of at least one point in either direction; for example, 37 after 37 is
        // skipped and 38 is reported.
        if (Math.abs(value - progress) >= 1) {
            progress = value;
            Logger.d(TAG, "Progress: " + progress);
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }

    private synchronized void checkFinished() {
        // Only the first completion counts; a track that is absent counts as done.
        if (transcodeFinished == true) {
            return;
        }
        if ((videoFinished || !hasVideoTrack) && (audioFinished || !hasAudioTrack)) {
            transcodeFinished = true;
            clear();
            if (interrupted) {
                Logger.d(TAG, "interrupted.");
                notifyInterrupted();
            } else {
                Logger.d(TAG, "finish.");
                notifyFinished();
            }
        }
    }

    private void notifyInterrupted() {
        if (listener != null) {
            listener.onInterrupted();
        }
    }


    private void notifyFinished() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    // Start muxer
    private synchronized void startMuxerIfReady() {
        // Waits until every present track has an output format; whichever callback supplies the
        // last one starts the muxer.
        if (muxerStarted || (videoFormat == null && hasVideoTrack) || (audioFormat == null && hasAudioTrack)) {
            return;
        }

        if (hasVideoTrack) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }

        if (hasAudioTrack) {
            try {
                // If the audio format is rejected, audio is dropped and later audio writes are
                // ignored.
                audioTrackIndex = muxer.addTrack(audioFormat);
            } catch (Exception e) {
                Logger.e(TAG, "audio track error:" + Log.getStackTraceString(e));
                hasAudioTrack = false;
                audioFormat = null;
                audioTrackIndex = 0;
            }
        }
        muxer.start();
        muxerStarted = true;
        Logger.d(TAG, "Muxer start.");
        // Cached audio is not written here when video exists; flushAudioBefore interleaves it with
        // the video as the video is written.
        if (hasVideoTrack) {
            flushVideoCache();
        } else if (hasAudioTrack) {
            flushAudioCache();
        }
        Logger.d(TAG, "Buffer End");
    }

    private synchronized void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // The remapped time is written back into bufferInfo, so callers see it too.
        if (videoSource != null) {
            bufferInfo.presentationTimeUs = videoSource.remap(bufferInfo.presentationTimeUs);
        }

        if (!muxerStarted) {
            cacheVideoSample(buffer, bufferInfo);
            return;
        }

        // Flush audio before
        if (hasAudioTrack) {
            // Writes cached audio older than this video sample first, to keep timestamps
            // interleaved.
            flushAudioBefore(bufferInfo);
        }

        flushVideoCache();
        if (bufferInfo.size > 0) {
            muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
        }
    }

    private LinkedList<ByteBuffer> videoBufferCache;
    private LinkedList<MediaCodec.BufferInfo> videoInfoCache;

    private LinkedList<ByteBuffer> audioBufferCache;
    private LinkedList<MediaCodec.BufferInfo> audioInfoCache;

    private synchronized void cacheVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // Samples are copied because the codec reuses its buffers once the callback returns.
        EncodedSample dest = MediaUtil.clone(buffer, bufferInfo);
        videoInfoCache.add(dest.info);
        videoBufferCache.add(dest.data);
    }

    /**
     * Example: cached audio at 0, 23 and 46 ms with a video sample at 40 ms writes the 0 and 23 ms
     * samples and leaves the 46 ms one.
     */
    private synchronized void flushAudioBefore(MediaCodec.BufferInfo bufferInfo) {
        MediaCodec.BufferInfo info;
        ByteBuffer buffer;
        while (true) {
            info = audioInfoCache.peek();
            if (info != null && info.presentationTimeUs < bufferInfo.presentationTimeUs) {
                buffer = audioBufferCache.poll();
                info = audioInfoCache.poll();
                muxer.writeSampleData(audioTrackIndex, buffer, info);
            } else {
                return;
            }
        }
    }

    private synchronized void flushVideoCache() {
        MediaCodec.BufferInfo info;
        ByteBuffer buffer;
        while (true) {
            info = videoInfoCache.poll();
            if (info != null) {
                buffer = videoBufferCache.poll();
                if (info.size > 0) {
                    muxer.writeSampleData(videoTrackIndex, buffer, info);
                }
            } else {
                return;
            }
        }
    }

    private synchronized void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (!muxerStarted) {
            cacheAudioSample(buffer, bufferInfo);
            return;
        }

        if (!hasAudioTrack) {
            return;
        }

        // Negative and empty samples are skipped, and older cached audio is written first.
        if (bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= 0) {
            flushAudioCache();
            muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
        }
    }

    private synchronized void cacheAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        EncodedSample dest = MediaUtil.clone(buffer, bufferInfo);
        audioInfoCache.add(dest.info);
        audioBufferCache.add(dest.data);
    }

    private synchronized void flushAudioCache() {
        MediaCodec.BufferInfo info;
        ByteBuffer buffer;
        while (true) {
            info = audioInfoCache.poll();
            if (info != null) {
                buffer = audioBufferCache.poll();
                if (info.size > 0 && info.presentationTimeUs >= 0) {
                    muxer.writeSampleData(audioTrackIndex, buffer, info);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Progress listener.
     */
    public interface TranscodeListener {
        /**
         * The rate of progress, from 0 to 100.
         *
         * @param progress progress
         */
        void onProgress(int progress);

        /**
         * On interrupted
         */
        void onInterrupted();

        /**
         * On finished
         */
        void onFinished();
    }

    public void setEffect(EmptyMarker source) {
        // Binds the source to the effect controller, which processes each frame in onFrame.
        effectManager.bindSource(source);
    }

    /**
     * Time is measured from the first segment's start. Example: start 0, total 10,000,000 us and
     * time 2,500,000 us give 250,000,000 / 10,000,000 = 25. The multiplication happens in long
     * before the division.
     */
    private int toPercent(long processTime) {
        return (int)(((processTime - segments.get(0).startTime) * 100) / totalDurationUs);
    }
}
