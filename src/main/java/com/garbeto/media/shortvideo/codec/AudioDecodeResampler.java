/*
 * Decodes the audio track of inputPath between startMs and endMs into 16-bit PCM, writing first to
 * outputPath plus ".tmp". When decoding ends, the temp file is renamed to outputPath if the
 * decoded sample rate already matches the target; otherwise it is resampled into outputPath by a
 * second pass. Callers run prepare(), which opens the extractor and decoder, and then start(),
 * which hands them to an AudioCutDecoder whose callbacks in decodeCallback drive the rest.
 * sampleRate, channelCount and needResample are set in prepare and overwritten when the decoder
 * reports its output format. When a resample follows, decoding reports progress 0 to 0.5 and
 * resampling reports 0.5 to 1.
 */
package com.garbeto.media.shortvideo.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.codec.math.PcmResampler;
import com.garbeto.media.shortvideo.transcode.AudioCutDecoder;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 将输入音频解码并重采样为pcm格式音频。
 */
@TargetApi(16)
public class AudioDecodeResampler {
    private static final String TAG = "AudioDecodeResampler";

    private String inputPath;
    private String outputPath;
    private String tempPath;

    private boolean prepared;
    private boolean resampled;
    /**
     * Set by any failed write during decoding and checked only once decoding ends, so a partial
     * temp file is deleted instead of being renamed or resampled.
     */
    private boolean writeFailed;

    private CodecWrapper audioCodec;
    private MediaFormat trackFormat;
    private MediaExtractor extractor;

    private AudioCutDecoder decoder;

    private FileOutputStream pcmOutput;
    private ProgressOutputStream progressStream;

    private ResampleListener listener;

    private long startMs = 0L;
    private long endMs;

    private int sampleRate;
    private int channelCount;
    private int targetSampleRate;
    private int targetChannelCount;
    /**
     * Decided by sample rate alone; a channel-count mismatch is handled per buffer while decoding,
     * not by the resample pass.
     */
    private boolean needResample;

    private DecodeListener decodeCallback = new DecodeListener() {

        @Override
        public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {

            // Copies only the valid region offset..offset+size of the codec buffer into a fresh
            // array.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] bytes = new byte[bufferInfo.size];
            buffer.get(bytes);

            if (listener != null) {
                // Example: startMs 0 and endMs 10000 give a range of 10,000,000 us, so a buffer at
                // 2,500,000 us gives 0.25, reported as 0.125 when a resample pass will follow.
                double progress = bufferInfo.presentationTimeUs / (double) (endMs * 1000 - startMs * 1000);
                if (needResample) {
                    listener.onProgress((float) (progress / 2.0));
                } else {
                    listener.onProgress((float) progress);
                }
            }

            byte[] newBytes = bytes;

            // 如果channel数不同，转换pcm数据的声道数
            if (channelCount != targetChannelCount) {
                // Both sides use 16-bit samples; only the channel layout changes, for example
                // stereo to mono.
                newBytes = AudioSampleConverter.convertPcm(bytes, channelCount, 16, targetChannelCount, 16);
            }
            try {
                pcmOutput.write(newBytes);
            } catch (IOException e) {
                Logger.code(TAG, "write pcm data error:" + Log.getStackTraceString(e));
                writeFailed = true;
            }
        }

        @Override
        public void onDecodeFinished(boolean end) {
            Logger.info(TAG, "audio decode finished, mResample:" + needResample);
            try {
                // The stream is closed before the writeFailed check so the temp file is complete
                // on disk for the rename or the resample pass.
                pcmOutput.flush();
                pcmOutput.close();
            } catch (IOException e) {
                Logger.code(TAG, Log.getStackTraceString(e));
            }
            if (writeFailed) {
                new File(tempPath).delete();
                if (listener != null) {
                    listener.onError();
                }
                return;
            }
            if (needResample) {
                resample();
            } else {
                // Without resampling, the decoded temp file becomes the output directly.
                new File(tempPath).renameTo(new File(outputPath));
                if (listener != null) {
                    listener.onFinished();
                }
            }
        }

        @Override
        public void onAudioFormatChanged(MediaFormat format) {
            // The decoder's output format replaces the values read from the track in prepare, so
            // the rates used by resample() come from the decoded stream.
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            Logger.info(TAG, "audio format changed:mAudioSampleRate=" + sampleRate + ", mAudioChannelCount=" + channelCount);
            MetaDataBuilder.getInstance().putInGroup(
                    MetaDataBuilder.getInstance().get("key_desc_parent_transcode"),
                    "compose-mf-chg",
                    format.toString());
            needResample = (sampleRate != targetSampleRate);
        }
    };

    /**
     * Create a resampler to resample the audio file to pcm format.
     *
     * @param inputPath        Source audio file path
     * @param outputPath       The resampled pcm file path
     * @param trgtChannelCount Target channel count for sampling.
     * @param trgtSampleRate   Target sample rate for sampling.
     * @param startMs          Resample start position
     * @param endMs            Resample end position
     */
    public AudioDecodeResampler(String inputPath, String outputPath, int trgtChannelCount, int trgtSampleRate, long startMs, long endMs) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        // All decoded PCM goes here first; outputPath is only written by the rename or by
        // resample().
        this.tempPath = this.outputPath + ".tmp";
        this.targetSampleRate = trgtSampleRate;
        this.targetChannelCount = trgtChannelCount;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    /**
     * Setup resample threads and relevant data firstly.
     */
    public void prepare() {
        // prepared stays false if there is no audio track or the decoder cannot be created; in
        // both cases the extractor is released.
        prepared = false;
        extractor = null;
        int trackIndex = -1;

        try {
            extractor = MediaUtil.createExtractor(inputPath);
            trackIndex = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            Logger.code(TAG, Log.getStackTraceString(e));
        }
        // trackIndex is still -1 when extractor creation or track selection threw, or when no
        // audio track was found.
        if (trackIndex == -1) {
            Logger.info(TAG, "prepare fail, no track");
            if (extractor != null) {
                extractor.release();
            }
            return;
        }
        trackFormat = extractor.getTrackFormat(trackIndex);

        sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        needResample = (sampleRate != targetSampleRate);
        MetaDataBuilder.getInstance().putInGroup(
                MetaDataBuilder.getInstance().get("key_desc_parent_transcode"),
                "compose-mf",
                trackFormat.toString());
        try {
            // A null surface means decoded output comes back in byte buffers.
            audioCodec = CodecFactory.createDecoderWithSurface(trackFormat, null);
        } catch (Exception e) {
            Logger.code(TAG, Log.getStackTraceString(e));
            if (audioCodec != null) {
                audioCodec.release();
            }
            extractor.release();
            Logger.code(TAG, "prepareAudioDecoder fail, can not init audio decode MediaCodec");
            return;
        }
        prepared = true;
    }

    /**
     * Start resample thread
     */
    public void start() {
        // start() does nothing unless prepare() succeeded.
        if (!prepared) {
            Logger.info(TAG, "Resampler haven't prepared before.");
            return;
        }

        decoder = new AudioCutDecoder(this.audioCodec, this.extractor);
        decoder.setListener(decodeCallback);
        // The cut range is converted from milliseconds to microseconds.
        decoder.cutRange(startMs * 1000, endMs * 1000);
        decoder.setStopRequested(false);
        File temp = new File(tempPath);
        try {
            // Deleting first drops any stale temp data from an earlier run.
            temp.delete();
            temp.createNewFile();
        } catch (IOException e) {
            Logger.code(TAG, "create file [" + tempPath + "] error:" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        try {
            pcmOutput = new FileOutputStream(temp);
        } catch (FileNotFoundException e) {
            Logger.code(TAG, "open file [" + tempPath + "] error:" + Log.getStackTraceString(e));
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        // Reset before the decoder starts, because its callbacks may write and set the flag as
        // soon as it runs.
        writeFailed = false;
        decoder.start();
        resampled = false;
    }

    /**
     * Stop the resample thread
     */
    public void stop() {
        // progressStream exists only once a resample pass has begun, so before that only the
        // decoder is stopped.
        if (progressStream != null) {
            try {
                progressStream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        if (decoder != null) {
            decoder.stop();
        }
    }

    /**
     * Temporarily rest the resample thread.
     */
    public void pause() {
        // Returns at once after a completed resample pass; otherwise defers to the decoder's
        // awaitFinish.
        if (resampled) {
            return;
        }
        if (decoder != null) {
            decoder.awaitFinish();
        }
    }

    public void setListener(ResampleListener listener) {
        this.listener = listener;
    }

    public boolean isPrepared() {
        return prepared;
    }

    private void resample() {
        FileInputStream pcmInput = null;
        try {
            File in = new File(tempPath);
            File out = new File(outputPath);

            pcmInput = new FileInputStream(in);
            // Expected output size scaled by the rate ratio; for example 882,000 bytes at 44100 Hz
            // resampled to 48000 Hz gives 960,000.
            final long totalBytes = in.length() * targetSampleRate / sampleRate;
            try {
                out.delete();
                out.createNewFile();
            } catch (IOException e) {
                Logger.code(TAG, "create file [" + outputPath + "] error:" + Log.getStackTraceString(e));
                if (listener != null) {
                    listener.onError();
                }
                return;
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(out);
                progressStream = new ProgressOutputStream(fileOutputStream);
                progressStream.setListener(new ProgressOutputStream.ProgressListener() {
                    @Override
                    public void onProgress(long progress) {
                        if (listener != null) {
                            double p = progress / (double) totalBytes;
                            // Maps written bytes into 0.5..1; 480,000 of 960,000 bytes gives 0.5 /
                            // 2 + 0.5 = 0.75.
                            listener.onProgress((float) (p / 2.0) + 0.5F);
                        }
                    }
                });
            } catch (FileNotFoundException e) {
                Logger.code(TAG, "open file [" + outputPath + "] error:" + Log.getStackTraceString(e));
                if (listener != null) {
                    listener.onError();
                }
                return;
            }
            // Reads the temp PCM from pcmInput and writes resampled data through progressStream;
            // onFinished is raised after this call returns.
            new PcmResampler(pcmInput, progressStream, sampleRate, targetSampleRate, 2, 2, targetChannelCount, Integer.MAX_VALUE, 0, 0, true);

            if (listener != null) {
                listener.onFinished();
            }
            resampled = true;
        } catch (Exception e) {
            Logger.code(TAG, Log.getStackTraceString(e));
            if (listener != null) {
                listener.onError();
            }
        } finally {
            if (pcmInput != null) {
                try {
                    pcmInput.close();
                } catch (IOException e) {
                    // nothing to do.
                }
            }
            if (progressStream != null) {
                try {
                    progressStream.flush();
                    progressStream.close();
                } catch (IOException e) {
                    // nothing to do.
                }
            }
            // The temp file is deleted in every outcome of the resample pass.
            File temp = new File(tempPath);
            temp.delete();
        }
    }

    /**
     * Progress runs from 0 to 1. onFinished comes from either the rename path or the resample
     * path. onError is raised by the resample pass or when the decoded data cannot be written.
     */
    public interface ResampleListener {
        void onProgress(float progress);

        void onFinished();

        void onError();
    }
}
