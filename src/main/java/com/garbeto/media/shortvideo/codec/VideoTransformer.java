/*
 * Copies the audio and video tracks of one input file into a new MP4. Video timestamps are
 * rewritten either by a time remapper or by a speed segment that can repeat, and the audio can be
 * replaced by a mixed stream from a composer. start() opens two extractors on the input, registers
 * tracks with the muxer, optionally starts the composer and then launches the reader thread. That
 * thread interleaves audio and video samples into the sink, which rewrites video time, writes to
 * the muxer and reports progress. When both tracks are done or the reader is cancelled, the sink
 * releases everything and tells the listener.
 */
package com.garbeto.media.shortvideo.codec;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.shortvideo.metadata.VideoMetadata;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 单段视频做速度变换，和背景音乐混音
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoTransformer {
    private final static String TAG = "com.garbeto.media.shortvideo.e.h";

    private Context context;
    private MediaExtractor audioExtractor;
    private MediaExtractor videoExtractor;
    private String inputPath, outputPath;
    /**
     * Holds the extractor's track index until start() replaces it with the muxer's track index;
     * after that the field refers only to the muxer track. audioTrackIndex follows the same rule.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private TimeRemapper timeMapper;//视频速度变换时间映射器
    /**
     * Only one of clipEffect and timeMapper is set at a time, because each setter clears the
     * other. The repeat counter of this object is changed during muxing.
     */
    private SpeedSegment clipEffect;
    /**
     * Capacity 5: the composer's put() blocks once five mixed samples are waiting, so the composer
     * cannot run far ahead of the reader thread.
     */
    private LinkedBlockingQueue<Sample> sampleQueue;
    private SampleReader reader;
    private MediaMuxer muxer;
    private boolean running = true;
    private TransformListener listener;
    private EffectItem audioConfig;
    private AudioFileComposer audioMixer;
    private float volume;
    /**
     * Video duration in microseconds, from VideoMetadata.getDuration() times 1000. It is set only
     * when a video track exists and is the denominator of both progress values.
     */
    private long durationUs;

    public VideoTransformer(Context context, String inputPath, String outputPath) {
        this.context = context;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    /**
     * The listener, mapper or clip effect, and audio config must be set before this call, because
     * they are read here or on the reader thread it starts. The method returns once the reader is
     * running; the outcome arrives later through the listener.
     */
    public void start() {
        if (inputPath == null || outputPath == null) {
            Logger.error(TAG, "start fail, path is null");
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // The queue is created before the composer so that its callbacks always have somewhere to
        // put samples.
        sampleQueue = new LinkedBlockingQueue<>(5);
        try {
            // Audio and video get separate extractors on the same file so each can advance on its
            // own, and seekVideo moves only the video one. A failure here is logged and leaves the
            // index at -1.
            audioExtractor = MediaUtil.createExtractor(inputPath);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(audioExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        try {
            videoExtractor = MediaUtil.createExtractor(inputPath);
            videoTrackIndex = MediaUtil.getAndSelectVideoTrackIndex(videoExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        // The transform fails only when both tracks are missing; a file with one track goes on
        // with that track alone.
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.error(TAG, "transform video fail, no track");
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        MediaFormat audioMediaFormat = null, videoMediaFormat = null;
        boolean needAudio = false, needVideo = false;
        if (audioTrackIndex != -1) {
            audioMediaFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            needAudio = true;
        }
        if (videoTrackIndex != -1) {
            videoMediaFormat = videoExtractor.getTrackFormat(videoTrackIndex);
          durationUs=new VideoMetadata(inputPath,false).getDuration()*1000L;
            needVideo = true;
        }
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            releaseResources();
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        // MediaMuxer accepts addTrack only before start(), so both tracks are added here, ahead of
        // muxer.start() below.
        if (needVideo) {
            videoTrackIndex = muxer.addTrack(videoMediaFormat);
        }
        if (needAudio) {
            audioTrackIndex = muxer.addTrack(audioMediaFormat);
        }
        // With an audio config, the composer consumes audioExtractor and delivers mixed buffers
        // through the queue. The reader then never reads original audio directly.
        if (audioConfig != null) {
            VideoMetadata videoMetadata=new VideoMetadata(inputPath,false);
            audioMixer = new AudioFileComposer(context, audioExtractor, audioConfig, videoMetadata.getDuration());
            audioMixer.setComposeListener(new AudioComposeTypes.AudioComposeListener() {
                @Override
                public void onBuffer(ByteBuffer currentBuffer, MediaCodec.BufferInfo info) {
                    // The buffer's full capacity is copied into a new buffer and flipped for
                    // reading, and currentBuffer is rewound again afterwards. The BufferInfo
                    // values are also copied into a fresh object, so the queued sample does not
                    // share state with currentBuffer or info. If the thread is interrupted while
                    // blocked in put(), this sample is dropped.
                    Sample mixedSample = new Sample();
                    mixedSample.type = 0;
                    ByteBuffer buffer = ByteBuffer.allocate(currentBuffer.capacity());
                    currentBuffer.rewind();
                    buffer.put(currentBuffer);
                    currentBuffer.rewind();
                    buffer.flip();
                    mixedSample.extras.put("ByteBuffer",buffer.duplicate());
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.set(info.offset,info.size,info.presentationTimeUs,info.flags);
                    mixedSample.extras.put("BufferInfo",bufferInfo);
                    try {
                        sampleQueue.put(mixedSample);
                    } catch (InterruptedException e) {
                    }
                }

                @Override
                public void onFinished(boolean isSuccess) {
                    // Whatever isSuccess is, a type 1 marker is queued; the reader then marks
                    // audio as done.
                    signalEndOfStream();
                }

                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onFormatChanged(MediaFormat mediaFormat) {

                }
            });
            audioMixer.setVolume(volume,audioConfig.speed);
            audioMixer.prepare();
            audioMixer.start();
        }
        reader = new SampleReader(audioExtractor, videoExtractor);
        // The shared read buffer starts at 1 MB and grows to the video's KEY_MAX_INPUT_SIZE when
        // that is larger, so that readSampleData can hold the largest video sample.
        if (videoMediaFormat != null && videoMediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            reader.buffer = ByteBuffer.allocate(Math.max(reader.buffer.capacity(), videoMediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)));
        }
        reader.setSink(sink);
        reader.setQueue(sampleQueue);

        // The muxer must be started before the reader thread begins calling writeSampleData.
        muxer.start();

        reader.start();
    }

    /**
     * Queues a type 1 sample as the end-of-audio marker. put() waits while the queue is full.
     */
    private void signalEndOfStream() {
        Sample sample = new Sample();
        sample.type = 1;
        try {
            sampleQueue.put(sample);
        } catch (InterruptedException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Runs on the error path in start() and from onEnd. Extractors and the muxer are set to null
     * after release, so a second call skips them.
     */
    private void releaseResources() {
        if(audioMixer != null){
            audioMixer.stop();
        }
        if (sampleQueue != null) {
            sampleQueue.clear();
        }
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
     * Called only from the reader thread, so its progress and start-time fields need no locking.
     */
    private SampleSink sink = new SampleSink() {
        private int audioProgress = 0;
        private int videoProgress = 0;
        // The first sample time of each track is stored, so progress counts from the first written
        // sample rather than from zero.
        private long videoStartUs = -1;
        private long audioStartUs = -1;
        @Override
        public void onSample(ByteBuffer currentBuffer, MediaCodec.BufferInfo info, boolean isAudio) {
            long sampleTime=info.presentationTimeUs;
            if(!isAudio) {
                if(videoStartUs==-1){
                    videoStartUs=sampleTime;
                }
                // A time mapper takes precedence. With neither a mapper nor a clip effect, the
                // video keeps its original timestamps.
                if (timeMapper != null) {
                    sampleTime = timeMapper.remap(info.presentationTimeUs);
                    info.presentationTimeUs = sampleTime;
                } else if (clipEffect != null) {
                    long time = info.presentationTimeUs;
                    //终点到了，查看是否循环，循环，跳回起点，
                    if (time >= clipEffect.getEndTime() && !clipEffect.isRepeatFinished()) {
                        clipEffect.incrementRepeat();
                        reader.seekVideo(clipEffect.getStartTime());
                        return;
                    }
                    sampleTime = clipEffect.mapToOutputTime(time);
                    info.presentationTimeUs = sampleTime;
                    // Example: start 0 and durationUs 10 s. A mapped time of 10.04 s stops further
                    // video reads, but this sample is still written below.
                    if((sampleTime-videoStartUs)>durationUs){
                        reader.setStopVideo(true);
                    }
                }
                // Example: mapped time 5 s, start 0 and duration 10 s give 5,000,000 × 100 /
                // 10,000,000 = 50.
                videoProgress = (int) ((sampleTime-videoStartUs) * 100 / durationUs);
                muxer.writeSampleData(videoTrackIndex, currentBuffer, info);
            }else if(isAudio) {
                if(audioStartUs==-1){
                    audioStartUs=sampleTime;
                }
                audioProgress = durationUs > 0 ? (int) ((sampleTime-audioStartUs) * 100/ durationUs) : 0;
                muxer.writeSampleData(audioTrackIndex, currentBuffer, info);
            }
            if(listener!=null) {
                //如果音频出问题了，影响不大 我就认为音频成功了
                if (audioTrackIndex < 0) {
                    audioProgress = 100;
                }
                // The smaller of the two percentages is reported, so progress tracks whichever
                // stream is behind.
                listener.onProgress(Math.min(audioProgress, videoProgress));
            }
        }

        @Override
        public void onEnd(boolean requestStop) {
            releaseResources();
            if (requestStop) {
                if (listener != null) {
                    listener.onCancelled();
                }
            } else if (listener != null) {
                listener.onFinished();
            }
        }
    };


    /**
     * Written by the reader thread: after an audio read and advance, it holds the extractor's next
     * sample time; on the mixed path, it holds the mixed sample's time.
     */
    private long lastSampleTimeUs = 0;

    /**
     * Each turn of the loop hands over at most one audio sample and one video sample, so the two
     * tracks reach the muxer interleaved. The buffer, 1 MB or the video's largest sample if that is
     * larger, is shared by reads from both extractors.
     */
    private class SampleReader extends Thread {
        /**
         * videoDone can also be set through setStopVideo, which the sink calls from inside run().
         */
        private boolean audioDone = false, videoDone = false;
        private boolean cancelled;
        private LinkedBlockingQueue<Sample> queue;
        private SampleSink sink;
        private ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        /**
         * One BufferInfo is reused for every read, so the sink must finish with it before the next
         * read overwrites it.
         */
        private MediaCodec.BufferInfo bufferInfo;
        private MediaExtractor audioExtractor;
        private MediaExtractor videoExtractor;

        public SampleReader(MediaExtractor audioExtractor, MediaExtractor videoExtractor) {
            this.audioExtractor = audioExtractor;
            this.videoExtractor = videoExtractor;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setQueue(LinkedBlockingQueue<Sample> queue) {
            this.queue = queue;
        }

        public void setSink(SampleSink sink) {
            this.sink = sink;
        }

        public void setStopVideo(boolean stop) {
            this.videoDone = stop;
        }

        /**
         * Seeking to the previous sync frame keeps the copied video decodable, because the next
         * sample written is a key frame.
         */
        public void seekVideo(long time) {
            videoExtractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        /**
         * Fills the shared bufferInfo. At end of stream readSampleData gives -1, which run()
         * filters out with its size > 0 check.
         */
        private void readSample(MediaExtractor extractor, ByteBuffer buffer) {
            int size = extractor.readSampleData(buffer, 0);
            long presentationTimeUs = extractor.getSampleTime();
            bufferInfo.size = size;
            bufferInfo.offset = 0;
            bufferInfo.flags = extractor.getSampleFlags();
            bufferInfo.presentationTimeUs = presentationTimeUs;
        }

        @Override
        public void run() {
            Sample sampleFromBgm;
            boolean completed = false;
            while (true) {
                sampleFromBgm = null;
                // Polling does not block, so at most one mixed sample is taken per turn. A turn
                // with nothing queued simply skips audio.
                if (this.queue != null && !this.queue.isEmpty()) {
                    sampleFromBgm = this.queue.poll();
                }
                if (sampleFromBgm != null && sampleFromBgm.type == 1) {
                    audioDone = true;
                }
                if(!audioDone) {
                    if (audioConfig == null) {
                        readSample(audioExtractor, buffer);
                        // When advance() returns false the track is marked done, but the sample
                        // just read is still handed to the sink.
                        audioDone = !audioExtractor.advance();
                        if (bufferInfo.size > 0) {
                            lastSampleTimeUs = audioExtractor.getSampleTime();
                            if (sink != null) {
                                sink.onSample(buffer, bufferInfo, true);
                            }
                        }
                    } else {
                        // Only type 0 samples carry data; the type 1 marker has already set
                        // audioDone above.
                        if (sampleFromBgm != null && sampleFromBgm.type == 0) {
                            ByteBuffer currentBuffer =(ByteBuffer)sampleFromBgm.extras.get("ByteBuffer");
                            MediaCodec.BufferInfo mInfo = (MediaCodec.BufferInfo)sampleFromBgm.extras.get("BufferInfo");
                            if (mInfo.size > 0) {
                                lastSampleTimeUs = mInfo.presentationTimeUs;
                                if (sink != null) {
                                    sink.onSample(currentBuffer, mInfo, true);
                                }
                            }
                        }
                    }
                }
                if(!videoDone) {
                    readSample(videoExtractor, buffer);
                    videoDone = !videoExtractor.advance();
                    if (bufferInfo.size > 0) {
                        if (sink != null) {
                            sink.onSample(buffer, bufferInfo, false);
                        }
                    }
                }
                // The loop ends when both tracks are done or cancelled is set. Either way the
                // sink's onEnd runs after the loop.
                completed = (videoDone && audioDone) || cancelled;
                if (completed) {
                    break;
                }
            }
            if (sink != null) {
                sink.onEnd(cancelled);
            }
        }
    }

    private interface SampleSink {
        void onSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, boolean isAudio);

        void onEnd(boolean requestStop);
    }

    /**
     * type is 0 for a mixed audio sample carrying "ByteBuffer" and "BufferInfo" extras, 1 for the
     * end-of-audio marker and -1 by default.
     */
    private class Sample {
        public int type = -1;
        public HashMap<String,Object> extras = new HashMap<>();
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public interface TransformListener {
        void onError();

        void onProgress(int progress);

        void onCancelled();

        void onFinished();
    }

    /**
     * A null argument is ignored. A non-null mapper replaces any clip effect.
     */
    public void setTimeMapper(TimeRemapper timeMapper) {
        if (timeMapper != null) {
            this.timeMapper = timeMapper;
            this.clipEffect = null;
        }
    }

    /**
     * Stores the result of copy() with its repeat count reset, so repeats are counted from zero
     * for this transform. It clears any time mapper.
     */
    public void setClipEffect(SpeedSegment speedSegment) {
        if (speedSegment != null) {
            this.clipEffect = speedSegment.copy();
            this.clipEffect.resetRepeat();
            this.timeMapper = null;
        }
    }

    /**
     * A non-null config makes start() replace the original audio with the composer's output.
     * volume is passed to the composer together with the config's speed.
     */
    public void setAudioConfig(EffectItem audioConfig, float volume) {
        this.audioConfig = audioConfig;
        this.volume = volume;
    }
}
