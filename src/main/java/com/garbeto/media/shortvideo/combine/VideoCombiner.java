/*
 * Joins several recorded clips end to end into one MP4 file. A single input is just copied on a
 * background thread. With more, each clip is read by its own ClipExtractor in turn, and this
 * class, as that extractor's listener, writes every sample into one MediaMuxer and chains to the
 * next clip from onExtractFinish. The muxer starts once the formats of the tracks to copy have
 * arrived from the first readable clip; samples that arrive earlier are cached and flushed after
 * start. Each clip's timestamps are shifted past the end of the previous clip and kept increasing,
 * and the result reaches the listener on the main thread.
 */
package com.garbeto.media.shortvideo.combine;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.device.DeviceBlacklist;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * 将视频片段拼接成一个完整的视频文件
 */
@TargetApi(18)
public class VideoCombiner implements ClipExtractor.ExtractListener {

    public static final String TAG = "VideoCombiner";
    public static final int NO_ERROR = 0;
    public static final int ERROR_INPUT_PATH = 11;
    public static final int ERROR_OUTPUT_PATH = 12;
    public static final int ERROR_MUXER = 13;
    /**
     * Smallest step enforced between two consecutive timestamps written to one track.
     */
    private static final long FRAME_DURATION_US = 9643;

    private List<String> inputPaths;
    private String outputPath;
    private boolean prepared;
    private int clipIndex;

    private ClipExtractor extractor;
    private OnVideoCombineListener listener;
    /**
     * Posts finish callbacks to the main looper, so onFinish runs on the main thread whichever
     * thread ends the work.
     */
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper());

    private MediaMuxer muxer;
    private int videoTrack;
    private int audioTrack;
    private boolean muxerStarted;
    /**
     * Last timestamps written per track on the output timeline. Zero means nothing has been
     * written yet, which lets the first sample keep its own timestamp.
     */
    private long lastVideoPts;
    private long lastAudioPts;
    /**
     * Start of the current clip on the output timeline: the larger of the last video and audio
     * timestamps when the previous clip finished.
     */
    private long timeOffset;

    /**
     * Samples waiting for the muxer to start. Each buffers list stays in step with its infos list,
     * entry for entry.
     */
    private LinkedList<ByteBuffer> videoBuffers;
    private LinkedList<MediaCodec.BufferInfo> videoInfos;
    private LinkedList<ByteBuffer> audioBuffers;
    private LinkedList<MediaCodec.BufferInfo> audioInfos;

    /**
     * False from combine until the run finishes; it blocks a second combine and makes cancel a
     * no-op when nothing is running.
     */
    private boolean idle = true;
    private boolean copyVideo = true;
    private boolean copyAudio = true;
    /**
     * Formats reported by the clip readers. Later clips store theirs too, but by then the muxer
     * has started and startMuxer returns without adding tracks.
     */
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;

    /**
     * 设置输入的视频片段地址列表
     */
    public void setInputPaths(List<String> inputPaths) {
        this.inputPaths = inputPaths;
    }

    /**
     * 设置视频文件输出地址
     */
    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * 设置拼接状态回调接口
     */
    public void setListener(OnVideoCombineListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses which tracks become muxer tracks. startMuxer waits only for the formats of the
     * chosen ones, and onAudioData drops all audio when audio is off.
     */
    public void copyVideoAudio(boolean video, boolean audio) {
        copyVideo = video;
        copyAudio = audio;
    }

    /**
     * 准备拼接
     *
     * @return 检查结果 NO_ERROR表示没有错误
     */
    public int prepare() {
        // Runs first, and its outcome is only logged, so prepare goes on whether or not a decoder
        // could be created.
        checkDecoder();
        clipIndex = 0;
        if (inputPaths==null || inputPaths.size()==0) {
            Logger.d(TAG, "Prepare fail, no input path");
            return VideoCombiner.ERROR_INPUT_PATH;
        }

        if (TextUtils.isEmpty(outputPath)) {
            Logger.d(TAG, "Prepare fail, no output path");
            return VideoCombiner.ERROR_OUTPUT_PATH;
        }
        Log.i(TAG,"prepare combine videos:"+inputPaths.size());
        //非单个片段则需要混合，因此需要混合器
        if (inputPaths.size()>1) {
            // Prepares the first clip that yields a track; if none does, there is nothing to
            // combine.
            if (!prepareNextClip()) {
                Logger.d(TAG, "Prepare fail, no input path");
                return VideoCombiner.ERROR_INPUT_PATH;
            }
            try {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                // The already prepared extractor is released, since combine will never start it.
                extractor.release();
                Logger.d(TAG, "Prepare fail, fail to start muxer");
                return VideoCombiner.ERROR_MUXER;
            }
        }

        prepared = true;
        videoBuffers = new LinkedList<>();
        videoInfos = new LinkedList<>();
        audioBuffers = new LinkedList<>();
        audioInfos = new LinkedList<>();

        Logger.d(TAG, "Prepare success");
        return VideoCombiner.NO_ERROR;
    }

    /**
     * 开始拼接
     */
    public void combine() {
        if (!prepared) {
            return;
        }
        if (!idle) {
            return;
        }

        // Each run starts the output timeline at zero and drops anything cached by a previous run.
        lastVideoPts = 0;
        lastAudioPts = 0;
        timeOffset = 0;
        videoBuffers.clear();
        videoInfos.clear();
        audioBuffers.clear();
        audioInfos.clear();

        //只有一个片段则无需拼接，直接复制文件
        MetaDataBuilder.getInstance().put("video-seg", String.valueOf(inputPaths.size()));
        // idle goes false before either branch, so a second combine call is ignored while this one
        // runs.
        idle = false;
        if (inputPaths.size() == 1) {
            Log.i(TAG,"Combine finished with one video.");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The copy, the metadata read and the state reset all run on this worker
                    // thread. Only onFinish goes back to the main thread, and this path passes the
                    // duration exactly as VideoMetadata reports it.
                    final File src = new File(inputPaths.get(0));
                    final File dst = new File(outputPath);
                    FileUtil.copyFile(src, dst);
                    VideoMetadata videoMetadata = new VideoMetadata(dst.getPath(),false);
                    final long duration = videoMetadata.getDuration();
                    idle = true;
                    prepared = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener!=null) {
                                listener.onFinish(false, duration);
                            }
                        }
                    });
                }
            }).start();
        } else {
            // From here on, samples and the finish callback arrive on the extractor's reader
            // threads.
            extractor.setListener(this);
            extractor.start();
            Log.i(TAG,"Combine start");
        }
    }

    @Override
    public void onAudioFormat(MediaFormat format) {
        Logger.d(TAG, "Audio format arrive.");
        audioFormat = format;
        // Each format arrival tries to start the muxer; the call that finds every needed format
        // present starts it.
        startMuxer();
    }

    @Override
    public void onVideoFormat(MediaFormat format) {
        Logger.d(TAG, "Video format arrive.");
        videoFormat = format;
        startMuxer();
    }

    @Override
    public synchronized void onAudioData(ByteBuffer data, MediaCodec.BufferInfo info) {
        //丢掉空数据
        if (info.size == 0) {
            return;
        }
        //丢掉编码配置帧
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        //不需要混合音频
        if (!copyAudio) {
            return;
        }
        writeAudio(data, info);
    }

    /**
     * Synchronized like onAudioData, so samples from the two reader threads reach the muxer or the
     * caches one at a time.
     */
    @Override
    public synchronized void onVideoData(ByteBuffer data, MediaCodec.BufferInfo info) {
        //丢掉空数据
        if (info.size == 0) {
            return;
        }
        //丢掉编码配置帧
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        writeVideo(data, info);
    }

    @Override
    public void onExtractFinish(boolean cancel) {
        Logger.d(TAG, "One Clip combine finish.");
        // E.g. a clip that ends with video at 2,000,000 and audio at 2,020,000 gives an offset of
        // 2,020,000 for the next clip.
        timeOffset = lastVideoPts > lastAudioPts ? lastVideoPts : lastAudioPts;
        // A cancelled run is reported to the listener with error set to true.
        if (cancel) {
            notifyFinish(cancel, timeOffset);
            return;
        }

        // Both tracks restart from the offset. The next clip's first sample at 0 maps to
        // 2,020,000, and the minimum step in writeVideo or writeAudio then pushes it to 2,029,643.
        lastVideoPts = timeOffset;
        lastAudioPts = timeOffset;
        // Runs on the reader thread that finished the clip. Clips that fail to prepare are
        // skipped, and when none is left the run ends.
        if (prepareNextClip()) {
            extractor.setListener(this);
            extractor.start();
        } else {
            Logger.d(TAG, "All Clips combine finish.");
            notifyFinish(false, timeOffset);
        }
        Logger.d(TAG, "Clips start time: " + timeOffset);
    }

    /**
     * 检查视频解码器是否可用
     */
    private void checkDecoder() {
        // The probe runs only on blacklisted devices: it creates an AVC decoder, logs any failure
        // and releases the decoder at once.
        if (!DeviceBlacklist.isBlacklisted()) {
            return;
        }
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (Throwable e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                if (null != codec) {
                    codec.release();
                }
            } catch (Throwable ignore) {
                Logger.e(TAG, Log.getStackTraceString(ignore));
            }

        }

    }

    private boolean prepareNextClip() {
        // clipIndex moves past each clip tried, so a failed clip is skipped for good, and the
        // method returns false once every remaining path has been tried. E.g. with three paths
        // where the second has no track, the call after the first clip tries index 1, fails, and
        // prepares index 2.
        while (clipIndex != inputPaths.size()) {
            extractor = new ClipExtractor();
            extractor.setPath(inputPaths.get(clipIndex));
            int error = extractor.prepare();
            clipIndex++;
            if (error == ClipExtractor.NO_ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the state so that prepare and combine can run again, releases the muxer, and converts
     * the microsecond offset to milliseconds; e.g. 2,029,643 becomes 2029.
     */
    private void notifyFinish(final boolean error, long duration) {
        idle = true;
        prepared = false;
        clipIndex = 0;
        releaseMuxer();
        final long durationMs = duration / 1000;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(error, durationMs);
                }
            });
        }
    }

    private synchronized void startMuxer() {
        // Waits until each track to copy has a format. Tracks must be added before start, and
        // start happens only once per run.
        if (muxerStarted || (videoFormat == null && copyVideo) || (audioFormat == null && copyAudio)) {
            return;
        }

        if (copyVideo) {
            videoTrack = muxer.addTrack(videoFormat);
        }

        if (copyAudio) {
            audioTrack = muxer.addTrack(audioFormat);
        }

        muxer.start();
        muxerStarted = true;

        // Cached samples are written in arrival order, all video and then all audio. The lock is
        // held throughout, so no new sample slips in between.
        if (copyVideo) {
            flushVideoCache();
        }

        if (copyAudio) {
            flushAudioCache();
        }

        Log.d(TAG, "Combine Muxer start,VT:"+videoTrack+", AT:" + audioTrack);
    }

    /**
     * Release is attempted once per muxer and the field is cleared, so later calls only reset
     * muxerStarted.
     */
    private synchronized void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            muxer = null;
        }

        Log.d(TAG, "Muxer Release.");
        muxerStarted = false;
    }

    private synchronized void writeVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            cacheVideo(data, info);
            return;
        }

        // Shifts the clip's timestamp by the clip offset, then forces it at least
        // FRAME_DURATION_US past the previous video sample. With lastVideoPts at 100,000, a
        // shifted 105,000 becomes 109,643, while 150,000 is kept; the first sample of a run keeps
        // its own value.
        long pts = info.presentationTimeUs + timeOffset;
        lastVideoPts = pts > lastVideoPts + FRAME_DURATION_US || lastVideoPts == 0 ? pts : lastVideoPts + FRAME_DURATION_US;
        // The caller's info is changed in place, including entries taken from the cache.
        info.presentationTimeUs = lastVideoPts;
        try {
            muxer.writeSampleData(videoTrack, data, info);
        } catch (IllegalArgumentException e) {
            // The rethrown exception carries only the original message plus the track index.
            throw new IllegalArgumentException(e.getMessage() + "[vt:" + videoTrack + "]");
        }
    }

    private synchronized void cacheVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Stores what MediaUtil.clone returns, because the reader reuses its buffer and info for
        // the next sample.
        EncodedSample sample = MediaUtil.clone(data, info);
        videoInfos.add(sample.info);
        videoBuffers.add(sample.data);
    }

    private synchronized void flushVideoCache() {
        for (; ; ) {
            // Polls info and buffer together, relying on the two lists having the same length.
            // writeVideo now sees the muxer started, so nothing is cached again.
            MediaCodec.BufferInfo info = videoInfos.poll();
            if (info == null) {
                break;
            }
            ByteBuffer data = videoBuffers.poll();
            writeVideo(data, info);
        }
    }

    private synchronized void writeAudio(ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            cacheAudio(data, info);
            return;
        }

        long pts = info.presentationTimeUs + timeOffset;
        // Same shift and minimum step as writeVideo, tracked separately for audio.
        lastAudioPts = pts > lastAudioPts + FRAME_DURATION_US || lastAudioPts == 0 ? pts : lastAudioPts + FRAME_DURATION_US;
        info.presentationTimeUs = lastAudioPts;
        try {
            muxer.writeSampleData(audioTrack, data, info);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + "[at:" + audioTrack + "]");
        }
    }

    private synchronized void cacheAudio(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Mirrors cacheVideo for audio samples.
        EncodedSample sample = MediaUtil.clone(data, info);
        audioInfos.add(sample.info);
        audioBuffers.add(sample.data);
    }

    private synchronized void flushAudioCache() {
        for (; ; ) {
            MediaCodec.BufferInfo info = audioInfos.poll();
            if (info == null) {
                break;
            }
            ByteBuffer data = audioBuffers.poll();
            writeAudio(data, info);
        }
    }

    /**
     * 取消拼接过程
     */
    public void cancel() {
        // cancel() blocks until the reader threads exit. The last one reports
        // onExtractFinish(true), which releases the muxer and tells the listener.
        if (idle) {
            // idle is true before combine and after any finish, so there is nothing to stop then.
            return;
        }

        // For a multi-clip run this stops the current clip's readers; the single-clip copy thread
        // is not interrupted.
        if (extractor!=null) {
            extractor.cancel();
        }

        Log.i(TAG,"cancel combine");
    }

    /**
     * onFinish runs on the main thread. error is true for a cancelled run. duration is in
     * milliseconds for multi-clip runs and is passed exactly as VideoMetadata reports it for a
     * single clip.
     */
    public interface OnVideoCombineListener {
        void onFinish(boolean error, long duration);
    }
}
