/*
 * Writes encoded video and audio samples into an MPEG-4 file through MediaMuxer, which is created
 * only once every enabled track has reported its format. Until then, samples are copied into
 * per-track queues, and while video is enabled, audio is always queued. Each incoming video frame
 * first causes queued audio with an earlier timestamp to be written, which interleaves the two
 * tracks. Written timestamps are rewritten so that each track strictly increases, and every write
 * reports the elapsed milliseconds to an optional listener. The output path and enabled tracks
 * must be set before formats arrive; stop drains the queues and releases the muxer.
 */
package com.garbeto.media.processor;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.shortvideo.sample.EncodedSample;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

@TargetApi(18)
public class Mp4Processor implements IProcessor {

	public static final String TAG = "Mp4Processor";

	private MediaFormat videoFormat;
	private MediaFormat audioFormat;
	private MediaMuxer muxer;
	private int videoTrack;
	private int audioTrack;
	/**
	 * First timestamp written in a session, in microseconds; 0 means not yet set, and getDuration
	 * subtracts it.
	 */
	private long startPts;
	/**
	 * Last rewritten timestamps per track in microseconds, used both as the lower bound for the
	 * next sample and for the duration.
	 */
	private long videoPts;
	private long audioPts;
	private volatile boolean muxerStarted;
	private ProgressListener updateListener;
	private boolean videoEnabled;
	private boolean audioEnabled;
	private boolean firstFrame;
	private String outputPath;
	/**
	 * When true, video frames are stamped with the current audio timestamp instead of their own.
	 */
	private boolean renderMode;

	/**
	 * Each buffer list is paired with the info list below it by position, so both lists of a track
	 * must always be added to and polled together.
	 */
	private LinkedList<ByteBuffer> videoBuffers;
	private LinkedList<MediaCodec.BufferInfo> videoInfos;
	private LinkedList<ByteBuffer> audioBuffers;
	private LinkedList<MediaCodec.BufferInfo> audioInfos;

	public Mp4Processor() {
		videoPts = 0;
		audioPts = 0;
		videoEnabled = true;
		audioEnabled = true;
		firstFrame = true;
		renderMode = false;

		videoBuffers = new LinkedList<>();
		videoInfos = new LinkedList<>();
		audioBuffers = new LinkedList<>();
		audioInfos = new LinkedList<>();
	}

	public void setRenderMode(boolean mode) {
		renderMode = mode;
	}

	public void setFilePath(String path) {
		this.outputPath = path;
	}

	public void setUpdateListener(ProgressListener listener) {
		this.updateListener = listener;
	}

	/**
	 * startMuxer succeeds here only if both formats already arrived; otherwise the later format
	 * callback starts it.
	 */
	@Override
	public void start() {
		videoPts = 0;
		audioPts = 0;
		startPts = 0;
		startMuxer();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void stop() {
		stopMuxer();

		// Clearing the formats makes the next session wait for fresh format callbacks before a
		// muxer is created.
		videoFormat = null;
		audioFormat = null;
		firstFrame = true;

		Logger.debug(TAG, "Stop Pts: " + videoPts);
	}

	@Override
	public void release() {

	}

	@Override
	public void onAudioFormatChange(MediaFormat format) {
		setAudioFormat(format);
	}

	@Override
	public void onVideoFormatChange(MediaFormat format) {
		setVideoFormat(format);
	}

	@Override
	public void onVideoData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		// Empty buffers and codec-config buffers are dropped, because the codec setup data reaches
		// the muxer through the format given to addTrack.
		if (info.size == 0) {
			return;
		}
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			return;
		}

		handleVideo(buffer, info);
	}

	@Override
	public void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		if (info.size == 0) {
			return;
		}
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			return;
		}

		// With video enabled, audio waits in the queue and is written by flushAudioUntil as video
		// frames arrive, or by stopMuxer.
		if (videoEnabled) {
			cacheAudio(buffer, info);
		} else {
			writeAudio(buffer, info);
		}
	}

	private synchronized void setVideoFormat(MediaFormat format) {
		Logger.debug(TAG, "Video Format Come");
		videoFormat = format;
		startMuxer();
	}

	private synchronized void setAudioFormat(MediaFormat format) {
		Logger.debug(TAG, "Audio Format Come");
		audioFormat = format;
		startMuxer();
	}

	public synchronized long getDuration() {
		// Uses the audio clock whenever audio is enabled; e.g. audioPts 5,000,000 and startPts
		// 1,000,000 give 4000 ms.
		return ((audioEnabled ? audioPts : videoPts) - startPts) / 1000;
	}

	@Override
	public void setNeedVideoAudio(boolean video, boolean audio) {
		videoEnabled = video;
		audioEnabled = audio;
	}

	private synchronized void startMuxer() {
		// Stays idle until each enabled track has a format; an IOException from the constructor
		// leaves muxer null and nothing starts.
		if (muxerStarted
				|| (videoFormat == null && videoEnabled)
				|| (audioFormat == null && audioEnabled)) {
			return;
		}
		try {
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
		if (muxer == null) {
			return;
		}

		// Tracks must be added before muxer.start(); the returned indices select the track on
		// every later write.
		if (videoEnabled) {
			videoTrack = muxer.addTrack(videoFormat);
		}
		if (audioEnabled) {
			audioTrack = muxer.addTrack(audioFormat);
		}

		muxer.start();
		muxerStarted = true;
		Logger.debug(TAG, "Muxer start.");
		// Only the video queue is drained here, and queued audio is released gradually by
		// flushAudioUntil; with video disabled the audio queue is drained instead.
		if (videoEnabled) {
			flushVideo();
		} else if (audioEnabled) {
			flushAudio();
		}
		Logger.debug(TAG, "Buffer End");
	}

	private synchronized void stopMuxer() {
		// With a muxer, all queued samples are written before release; without one, they are
		// discarded so none leak into the next session.
		if (muxer != null) {
			if (videoEnabled) {
				flushVideo();
			}
			if (audioEnabled) {
				flushAudio();
			}
			try {
				muxer.release();
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			muxer = null;
		} else {
			videoBuffers.clear();
			videoInfos.clear();
			audioBuffers.clear();
			audioInfos.clear();
		}
		Logger.debug(TAG, "Muxer Release.");
		muxerStarted = false;
	}

	private synchronized void handleVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		// Frames that arrive before the muxer starts are queued and written by the flushVideo
		// inside startMuxer.
		if (!muxerStarted) {
			cacheVideo(buffer, info);
			return;
		}
		if (muxer == null) {
			return;
		}
		if (audioEnabled) {
			flushAudioUntil(info);
		}

		// Video stays queued until some audio has been written, so that startPts, which follows
		// the audio clock, is taken from a real audio timestamp.
		if (audioEnabled && audioPts == 0) {
			cacheVideo(buffer, info);
			return;
		}
		// Queued frames are written first so the output keeps arrival order.
		flushVideo();
		writeVideo(buffer, info);
	}

	private void writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		Logger.debug(TAG, "videoPts Buffer:" + info.presentationTimeUs);
		long pts = renderMode ? audioPts : info.presentationTimeUs;
		// Enforces a minimum step of 9643 µs; e.g. previous 1,000,000 and incoming 1,005,000 give
		// 1,009,643, while incoming 1,020,000 is kept.
		videoPts = pts > videoPts + 9643L ? pts : videoPts + 9643L;
		if (startPts == 0) {
			startPts = audioEnabled ? audioPts : videoPts;
			Logger.info(TAG, "startPts :" + startPts);
		}
		if (firstFrame) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Logger.debug(TAG, "First frame pts: " + videoPts + "/"
						+ (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) + "/" + info.presentationTimeUs);
			}
			firstFrame = false;
		}

		// The caller's BufferInfo is changed in place, so it carries the rewritten timestamp
		// afterward.
		info.presentationTimeUs = videoPts;
		muxer.writeSampleData(videoTrack, buffer, info);
		if (updateListener != null) {
			updateListener.onProgress(getDuration());
		}
	}

	private synchronized void cacheVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		EncodedSample sample = MediaUtil.clone(buffer, info);
		videoInfos.addLast(sample.info);
		videoBuffers.addLast(sample.data);
	}

	/**
	 * Writes queued audio whose timestamp is strictly earlier than the video frame's timestamp
	 * before that frame is rewritten.
	 */
	private synchronized void flushAudioUntil(MediaCodec.BufferInfo info) {
		MediaCodec.BufferInfo peek;
		while ((peek = audioInfos.peek()) != null
				&& peek.presentationTimeUs < info.presentationTimeUs) {
			writeAudio(audioBuffers.poll(), audioInfos.poll());
		}
	}

	private synchronized void flushVideo() {
		MediaCodec.BufferInfo peek;
		// Info is polled first and the buffer polled right after, keeping both queues aligned.
		while ((peek = videoInfos.poll()) != null) {
			writeVideo(videoBuffers.poll(), peek);
		}
	}

	private synchronized void writeAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		if (muxer == null) {
			return;
		}
		// If the muxer exists but has not started, the sample goes back into the audio queue.
		if (!muxerStarted) {
			cacheAudio(buffer, info);
			return;
		}
		long pts = info.presentationTimeUs;
		// Same 9643 µs minimum step as for video, tracked separately in audioPts.
		audioPts = pts > audioPts + 9643L ? pts : audioPts + 9643L;
		Logger.debug(TAG, "audioPts Buffer:" + info.presentationTimeUs);
		if (startPts == 0) {
			startPts = audioEnabled ? audioPts : videoPts;
			Logger.info(TAG, "startPts :" + startPts);
		}

		info.presentationTimeUs = audioPts;
		muxer.writeSampleData(audioTrack, buffer, info);
		if (updateListener != null) {
			updateListener.onProgress(getDuration());
		}
	}

	private synchronized void cacheAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		EncodedSample sample = MediaUtil.clone(buffer, info);
		// Appended at the tail, so flushAudioUntil and flushAudio read samples in arrival order.
		audioInfos.add(sample.info);
		audioBuffers.add(sample.data);
	}

	private synchronized void flushAudio() {
		MediaCodec.BufferInfo peek;
		while ((peek = audioInfos.poll()) != null) {
			writeAudio(audioBuffers.poll(), peek);
		}
	}

	public interface ProgressListener {
		void onProgress(long duration);
	}

}
