/*
 * Reads the compressed audio and video samples of one media file and hands them, track by track in
 * file order, to an ExtractListener. prepare opens a separate MediaExtractor for each track type
 * and records which tracks exist. start then runs one reader thread per present track. Each reader
 * reports its track format, streams every sample, and marks its track done when it reaches the end
 * or sees the cancel flag. The last reader to finish fires onExtractFinish on its own thread, and
 * after that the instance needs a new prepare before another start.
 */
package com.garbeto.media.shortvideo.combine;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * 抽取视频的音视频片段
 */
@TargetApi(18)
public class ClipExtractor {

    private String path;

    private boolean prepared;
    private boolean audioDone = true;
    private boolean videoDone = true;
    /**
     * Starts true so that cancel before any start returns at once; start clears it, and
     * checkAllDone sets it again once every present track is done.
     */
    private boolean finished = true;

    /**
     * Volatile because cancel writes it on the caller's thread while the reader threads read it
     * after each sample.
     */
    private volatile boolean cancelled = false;

    private boolean hasAudio;
    private boolean hasVideo;

    /**
     * -1 means the file has no such track or opening it failed.
     */
    private int audioTrack = -1;
    private int videoTrack = -1;

    private MediaExtractor audioExtractor;
    private MediaExtractor videoExtractor;

    private ExtractListener listener;

    private AudioReader audioReader;
    private VideoReader videoReader;

    private class AudioReader extends Thread {
        @Override
        public void run() {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrack);
            if (listener != null) {
                listener.onAudioFormat(audioFormat);
            }
            // Mode 0 is MediaExtractor.SEEK_TO_PREVIOUS_SYNC, so reading starts at the beginning
            // of the track.
            audioExtractor.seekTo(0, 0);
            // The same buffer and BufferInfo are refilled for each sample, so a listener that
            // keeps a sample past the callback needs its own copy.
            ByteBuffer data = ByteBuffer.allocate(1024 * 5);
            boolean done;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            do {
                int size = audioExtractor.readSampleData(data, 0);

                long timeUs = audioExtractor.getSampleTime();
                int flag = audioExtractor.getSampleFlags();

                info.size = size;
                info.offset = 0;
                info.flags = flag;
                info.presentationTimeUs = timeUs;

                if (listener != null) {
                    listener.onAudioData(data, info);
                }
                // advance returns false once no sample is left. The cancel flag is checked only
                // here, so the sample just read is still delivered before the loop stops.
                done = !audioExtractor.advance() || cancelled;
            } while (!done);

            ClipExtractor.this.onAudioDone();
            audioExtractor.release();
        }
    }

    private class VideoReader extends Thread {
        @Override
        public void run() {
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            if (listener != null) {
                listener.onVideoFormat(videoFormat);
            }
            videoExtractor.seekTo(0, 0);
            // The buffer is 512,000 bytes unless the track declares a larger maximum input size.
            // E.g. KEY_MAX_INPUT_SIZE 1,048,576 gives a 1,048,576-byte buffer, while 200,000 keeps
            // 512,000.
            int bufferSize = 1024 * 500;
            if (videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                bufferSize = Math.max(bufferSize, videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            ByteBuffer data = ByteBuffer.allocate(bufferSize);
            boolean done;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            do {
                int size = videoExtractor.readSampleData(data, 0);

                long timeUs = videoExtractor.getSampleTime();
                int flag = videoExtractor.getSampleFlags();

                info.size = size;
                info.offset = 0;
                info.flags = flag;
                info.presentationTimeUs = timeUs;

                if (listener != null) {
                    listener.onVideoData(data, info);
                }
                done = !videoExtractor.advance() || cancelled;
            } while (!done);

            ClipExtractor.this.onVideoDone();
            videoExtractor.release();
        }
    }

    static final int NO_ERROR = 0;
    static final int ERROR_INPUT_PATH = 1;
    static final int ERROR_TRACK = 2;

    /**
     * 设置输入的视频文件
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 设置抽取状态回调接口
     */
    public void setListener(ExtractListener listener) {
        this.listener = listener;
    }

    /**
     * 准备抽取
     *
     * @return 检查结果 NO_ERROR表示没有错误
     */
    public int prepare() {
        // A null or empty path fails before any extractor is created.
        if (TextUtils.isEmpty(path)) {
            return ClipExtractor.ERROR_INPUT_PATH;
        }

        audioTrack = -1;
        videoTrack = -1;
        // Each track type gets its own extractor so the two reader threads never share one. A
        // failure in either block is only logged and leaves that track at -1.
        try {
            audioExtractor = MediaUtil.createExtractor(path);
            audioTrack = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        try {
            videoExtractor = MediaUtil.createExtractor(path);
            videoTrack = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // An extractor that opened but found no track of its kind is released here, so only
        // extractors with a selected track outlive prepare.
        if (audioTrack == -1 && audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }

        if (videoTrack == -1 && videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }

        // A file needs at least one of the two tracks; with neither, both extractors were already
        // released above.
        if (audioTrack == -1 && videoTrack == -1) {
            Logger.d("VideoClipExtractor", "Prepare fail, no track");
            return ERROR_TRACK;
        }

        hasAudio = audioTrack != -1;

        hasVideo = videoTrack != -1;

        prepared = true;
        return ClipExtractor.NO_ERROR;
    }

    /**
     * 开始抽取
     */
    public void start() {
        // start is a no-op unless prepare succeeded and no earlier run is still in progress.
        if (!prepared) {
            return;
        }

        if (!finished) {
            return;
        }

        // The flags are reset before either thread starts, because a thread may finish and call
        // checkAllDone right away.
        finished = false;
        cancelled = false;
        audioDone = false;
        videoDone = false;

        if (hasVideo) {
            videoReader = new VideoReader();
            videoReader.start();
        }

        if (hasAudio) {
            audioReader = new AudioReader();
            audioReader.start();
        }
    }

    /**
     * Releases the extractors of a prepared clip that will not be started; the readers release
     * them otherwise.
     */
    public void release() {
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        prepared = false;
    }

    /**
     * 取消抽取
     */
    public void cancel() {
        // Does nothing before start or after the run has finished.
        if (finished) {
            return;
        }

        cancelled = true;

        // Joining both readers means the caller returns only after every reader thread has exited,
        // and so after the last one has run the finish callback.
        if (videoReader != null) {
            try {
                videoReader.join();
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        if (audioReader != null) {
            try {
                audioReader.join();
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Synchronized so the two reader threads update the done flags and run checkAllDone one at a
     * time.
     */
    private synchronized void onVideoDone() {
        videoDone = true;
        checkAllDone();
    }

    private synchronized void onAudioDone() {
        audioDone = true;
        checkAllDone();
    }

    /**
     * Runs with the lock held by its callers. A missing track counts as done. E.g. with both
     * tracks, the first reader to end returns early and the second fires onExtractFinish. The
     * finished guard keeps the callback from firing twice. Clearing prepared forces a new prepare
     * before the next start, since the readers released their extractors.
     */
    private void checkAllDone() {
        if (finished) {
            return;
        }

        if (!audioDone && hasAudio) {
            return;
        }

        if (!videoDone && hasVideo) {
            return;
        }

        finished = true;
        prepared = false;
        if (listener != null) {
            listener.onExtractFinish(cancelled);
        }
    }

    /**
     * Callbacks arrive on the reader threads, and the audio and video ones can run concurrently.
     * onExtractFinish comes on whichever reader ends last and carries the value the cancel flag
     * has at that moment.
     */
    public interface ExtractListener {

        void onAudioFormat(MediaFormat format);

        void onVideoFormat(MediaFormat format);

        void onAudioData(ByteBuffer data, MediaCodec.BufferInfo info);

        void onVideoData(ByteBuffer data, MediaCodec.BufferInfo info);

        void onExtractFinish(boolean cancel);
    }

}
