/*
 * Configures one video export from inputPath to outputPath, and start picks a single pipeline. The
 * choices are template composing, reversing, a time remap or speed segment, audio-only background
 * music or volume work, a full transcode, or writing the input straight out when nothing is
 * requested. Every pipeline except the direct write renders into tempPath; its listener then uses
 * addMetadata to write the result to outputPath, deletes tempPath and calls onOutputReady.
 * onSuccess only means a pipeline was started, and progress, cancellation and failure arrive later
 * on the ProcessListener. setInputPath and setOutputPath must be called before start, since
 * tempPath comes from the output path.
 */
package com.garbeto.media.facade.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.log.EventTracker;
import com.garbeto.media.gl.FrameBuffer;
import com.garbeto.media.metadata.MetadataWriter;
import com.garbeto.media.shortvideo.audio.AudioVolume;
import com.garbeto.media.shortvideo.audio.BaseAudioFilter;
import com.garbeto.media.shortvideo.codec.TemplateMp4Generator;
import com.garbeto.media.shortvideo.codec.VideoTransformer;
import com.garbeto.media.shortvideo.transcode.Mp4Transcoder;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.shortvideo.reverse.Mp4ReverseTranscoder;
import com.garbeto.media.utils.FileUtil;

import java.io.File;

public class VideoProcessor extends BaseAudioFilter {

    // 输入路径
    private String inputPath;
    // 是否倒放
    private boolean reversed;


    private EmptyMarker movingStick;
    private Bitmap watermark;

    /**
     * When both timing objects are set on the direct path, timeRemapper wins and speedSegment is
     * ignored.
     */
    private TimeRemapper timeRemapper = null;
    private SpeedSegment speedSegment = null;

    private boolean useComposer;
    private float volume = 1.0f;
    private float speedFactor = 1.0f;
    /**
     * Bitrate passed to the reverse, compose and transcode pipelines; the size defaults to
     * 720x1280.
     */
    private int bitrate = 6500;

    private FilterType filterType = FilterType.NONE;
    private EffectConfig2 filterEffectList = new EffectConfig2();
    private EffectItem bgMusic;
    private Bitmap filterOverlay;

    private Bitmap filterBitmap;
    private FrameBuffer pasterDrawer;
    private String subtitlePath;
    private boolean hasFilterEffects;
    private boolean hasWatermark = false;
    private int watermarkIndex;


    /*----------输出回调、输出路径、输出目标尺寸---------*/
    private ProcessListener callback;
    private String outputPath;
    private int width = 720;
    private int height = 1280;

    private VideoTransformer handler;
    private Mp4ReverseTranscoder reverseTranscoder;
    private TemplateMp4Generator composer;
    private Mp4Transcoder transcoder;

    private Context context;

    private String tempPath;

    /**
     * 倒放输出 {@link #start()}
     */
    private Mp4ReverseTranscoder.OnTranscodeListener reverseListener =
        new Mp4ReverseTranscoder.OnTranscodeListener() {

            @Override
            public void onFinished() {
                // The reversed file sits at tempPath, so addMetadata must write it to outputPath
                // before tempPath is deleted.
                addMetadata(tempPath, outputPath);
                FileUtil.deleteAllFiles(new File(tempPath));
                if (callback != null) {
                    callback.onOutputReady(outputPath);
                }
            }

            @Override
            public void onInterrupted() {
                // Removes any partial outputPath only; tempPath is left in place.
                deleteOutput();
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError() {
                deleteOutput();
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress2(progress);
                }
            }
        };

    /**
     * 强制编码输出，用这里的listener {@link #start()}
     */
    private Mp4Transcoder.TranscodeListener transcodeListener =
        new Mp4Transcoder.TranscodeListener() {
            @Override
            public void onFinished() {
                addMetadata(tempPath, outputPath);
                FileUtil.deleteAllFiles(new File(tempPath));
                if (callback != null) {
                    callback.onOutputReady(outputPath);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress2(progress);
                }
            }

            // Unlike the reverse and VideoTransformer listeners, this one and the composer
            // listener report cancellation without deleting outputPath.
            @Override
            public void onInterrupted() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };

    /**
     * composer合成，用这里的listener {@link #start()}
     */
    private TemplateMp4Generator.ProgressListener composerListener =
        new TemplateMp4Generator.ProgressListener() {
            @Override
            public void onFinished() {
                addMetadata(tempPath, outputPath);
                FileUtil.deleteAllFiles(new File(tempPath));
                if (callback != null) {
                    callback.onOutputReady(outputPath);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress2(progress);
                }
            }

            @Override
            public void onInterrupted() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };

    /**
     * {@link VideoTransformer} 的listener
     */
    private VideoTransformer.TransformListener handlerListener =
            new VideoTransformer.TransformListener() {
                // Shared by remapProcess, speedProcess and bgMusicOnlyProcess, which all run a
                // VideoTransformer into tempPath.
                @Override
                public void onFinished() {
                    addMetadata(tempPath, outputPath);
                    FileUtil.deleteAllFiles(new File(tempPath));
                    if (callback != null) {
                        callback.onOutputReady(outputPath);
                    }
                }

                @Override
                public void onCancelled() {
                    deleteOutput();
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

                @Override
                public void onError() {
                    deleteOutput();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (callback != null) {
                        callback.onProgress2(progress);
                    }
                }
            };

    /**
     * The context is handed to each pipeline object and to MetadataWriter.
     */
    public VideoProcessor(Context context) {
        this.context = context;
    }

    public synchronized void setSubtitlePath(String subtitlePath) {
        this.subtitlePath = subtitlePath;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public void setUseComposer(boolean userComposer) {
        this.useComposer = userComposer;
    }

    /**
     * 输出路径，同时确定临时文件路径
     */
    public void setOutputPath(String outPath) {
        // For example, out.mp4 gives a tempPath of out.mp4.tmp.
        this.outputPath = outPath;
        this.tempPath = outPath + ".tmp";
    }

    public void setCallback(ProcessListener callback) {
        this.callback = callback;
    }

    public void start() {
        // An empty or null input fails at once through onFailure, before any pipeline is built.
        if (TextUtils.isEmpty(inputPath)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // useComposer outranks reversed, so when both are set only composeProcess runs.
        if (useComposer) {
            composeProcess();
            return;
        }
        if (reversed) {
            reverseProcess();
            return;
        }

        // True only when no visual, audio, track or watermark change is requested, which leaves at
        // most timing work to do.
        if (filterType == FilterType.NONE
                && !hasFilterEffects
                && filterOverlay == null
                && bgMusic == null
                && volume == 1
                && AudioVolume.getVolume() == 1
                && movingStick == null
                && filterChain.allTracksEmpty()
                && !hasWatermark) {
            if (timeRemapper != null) {
                remapProcess(inputPath);
            } else if (speedSegment != null) {
                speedProcess(inputPath);
            } else {
                // This path skips tempPath and onSuccess: addMetadata reads the caller's input
                // file, and onOutputReady fires synchronously.
                addMetadata(inputPath, outputPath);
                if (callback != null) {
                    callback.onOutputReady(outputPath);
                }
            }
        } else if (bgMusicOnlyProcess(inputPath)) {
            Log.d("LfMedia", "processorBackgroundMusicOnly");
        } else {
            // Reached when any effect beyond background music or volume is set, or when only the
            // global AudioVolume differs from 1, which bgMusicOnlyProcess does not accept.
            transcodeProcess();
        }
    }



    /**
     * Passes every effect setting to the reverse transcoder; the filter effect list is passed only
     * when hasFilterEffects is set.
     */
    private void reverseProcess() {
        reverseTranscoder = new Mp4ReverseTranscoder(context);
        reverseTranscoder.setPath(inputPath, tempPath);
        reverseTranscoder.setBitrate(bitrate);
        reverseTranscoder.setListener(reverseListener);
        reverseTranscoder.setFilterBtm(filterBitmap);
        reverseTranscoder.setPasterDrawer(pasterDrawer);
        reverseTranscoder.setBgMusic(bgMusic);
        reverseTranscoder.setVolume(volume);
        if (hasFilterEffects) {
            reverseTranscoder.setFilterEffectList(filterEffectList);
        }
        reverseTranscoder.setMovingStick(movingStick);
        // Only a prepare result of 10000 starts the job and reports onSuccess; any other value
        // reports onFailure. The same check guards composeProcess and transcodeProcess.
        int code = reverseTranscoder.prepare();
        if (code == 10000) {
            reverseTranscoder.start();
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Composing uses only the paths, bitrate, size, background audio and subtitle path; filter,
     * reverse and timing settings are not passed on.
     */
    private void composeProcess() {
        composer = new TemplateMp4Generator(context);
        composer.setPaths(inputPath, tempPath);
        composer.setProgressListener(composerListener);
        composer.setMaxBitrate(bitrate);
        composer.setSourceSize(width, height);
        if (bgMusic != null) {
            composer.setBackgroundAudio(bgMusic);
        }
        if (subtitlePath != null) {
            composer.setEffectPath(subtitlePath);
        }

        int code = composer.prepare();
        if (code == 10000) {
            composer.start();
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }


    private void transcodeProcess() {
        transcoder = new Mp4Transcoder(context);
        transcoder.setPaths(inputPath, tempPath);
        transcoder.setMaxBitrate(bitrate);
        transcoder.setListener(transcodeListener);
        transcoder.setOverlay(filterBitmap);
        transcoder.setFilter(pasterDrawer);
        transcoder.setOutputSize(width, height);
        transcoder.setMusic(bgMusic);
        // The setSpeed argument is volume when background music is set, and 1 otherwise.
        if (bgMusic == null) {
            transcoder.setSpeed(1);
        } else {
            transcoder.setSpeed(volume);
        }
        // The timing objects are handed over here too, because start skips the direct timing path
        // whenever an effect is set; either may be null.
        transcoder.setVideoSource(timeRemapper);
        transcoder.setClipSource(speedSegment);
        // Tracks from the inherited filterChain are merged and passed only when at least one is
        // non-empty.
        if (!filterChain.allTracksEmpty()) {
            transcoder.setMusicSource(filterChain.mergeTracks());
        }
        if (hasFilterEffects) {
            transcoder.setCustomSource(filterEffectList);
        }
        transcoder.setEffect(movingStick);
        if (hasWatermark) {
            transcoder.setWatermark(watermark, watermarkIndex);
        }

        int code = transcoder.prepare();
        if (code == 10000) {
            transcoder.start();

            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * start reaches this only when no effect is set, so the transformer needs just the time
     * mapper.
     */
    private void remapProcess(String path) {
        handler = new VideoTransformer(context, path, tempPath);
        handler.setTimeMapper(timeRemapper);
        handler.setListener(handlerListener);
        handler.start();

        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void speedProcess(String path) {
        handler = new VideoTransformer(context, path, tempPath);
        handler.setClipEffect(speedSegment);
        handler.setListener(handlerListener);
        handler.start();

        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Repeats the effect checks from start, adds the timing and reverse checks, then requires
     * background music or a volume other than 1. For example, volume 0.5 with no music qualifies,
     * and bgMusic (null) and 0.5 are handed to the transformer.
     */
    private boolean bgMusicOnlyProcess(String path) {
        // 满足仅有背景音乐的条件
        if (filterType == FilterType.NONE
                && filterOverlay == null
                && timeRemapper == null
                && !reversed
                && speedSegment == null
                && (bgMusic != null || volume != 1)
                && !hasFilterEffects
                && movingStick == null
                && filterChain.allTracksEmpty()
                && !hasWatermark) {
            handler = new VideoTransformer(context, path, tempPath);
            handler.setListener(handlerListener);
            handler.setAudioConfig(bgMusic, volume);
            handler.start();

            if (callback != null) {
                callback.onSuccess();
            }
            // True tells start that a job is already running, so it must not also transcode.
            return true;
        }

        return false;
    }

    /**
     * Writes input to output together with the Base64 metadata from MetaDataBuilder; input is
     * tempPath in the listeners but the caller's own file on the direct path.
     */
    private void addMetadata(String input, String output) {
        MetadataWriter writer = new MetadataWriter();
        try {
            String metadata = MetaDataBuilder.getInstance().toBase64();
            writer.write(context, input, output, metadata);
        } catch (Exception e) {
            // On any failure, output is deleted and replaced through FileUtil.copyFile of the
            // input without metadata, so onOutputReady still names a file; the error is logged and
            // tracked.
            File in = new File(input);
            File out = new File(output);
            out.delete();
            FileUtil.copyFile(in, out);
            Log.e("LfMedia", Log.getStackTraceString(e));
            EventTracker.getInstance().getReporter().track("garbeto_sdk",
                    "action", "add_metadata",
                    "message", Log.getStackTraceString(e)
                    );
        }
    }

    /**
     * Removes only outputPath, and does nothing when that path is empty.
     */
    private void deleteOutput() {
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        File file = new File(outputPath);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * onSuccess fires when a pipeline has started, onProgress2 carries its progress and
     * onOutputReady gives the finished path; onFailure and onCancel end a run that did not
     * complete.
     */
    public interface ProcessListener {
        void onSuccess();

        void onProgress2(int progress);

        void onOutputReady(String output);

        void onFailure();

        void onCancel();
    }
}
