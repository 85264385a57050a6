/*
 * Mixes the audio track read through a MediaExtractor with a background music clip and re-encodes
 * the result, reporting output through an AudioComposeListener. prepare selects the audio track
 * and builds a decoder; start runs AudioCutDecoder over a cut range of 0 to durationMs. The decode
 * callbacks lazily build the encoder and an AudioDecodeResampler, which writes the background clip
 * into a temporary file using the track's channel count and sample rate. Each decoded PCM buffer
 * is then converted, mixed with bytes read back from that file, and queued to AudioEncoder.
 * Resampler progress is halved, and encoder timestamps are mapped to 0.5 and above; state moves
 * from INIT through PREPARED and RUNNING to FINISHED, INTERRUPT or ERROR.
 */
package com.garbeto.media.shortvideo.codec;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.codec.CodecWrapper;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.audio.AudioEncoder;
import com.garbeto.media.shortvideo.audio.AudioVolume;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.EncodeListener;
import com.garbeto.media.shortvideo.transcode.AudioCutDecoder;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.soundeffect.compose.Filter;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 单个音频文件混合器
 *
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioFileComposer {

    private Context context;
    private MediaExtractor extractor;
    /**
     * start proceeds only from PREPARED and stop only from RUNNING. prepareResampler and
     * prepareEncoder return early once this is ERROR.
     */
    private AudioComposeTypes.ComposeState state;
    private AudioComposeTypes.AudioComposeListener composeListener;

    //背景音乐
    private EffectItem bgMusic;
    //音量
    private float leftVolume = 1.0f;
    /**
     * When mixBuffers combines the two streams, leftVolume weights the decoded track and
     * rightVolume weights the background clip; setVolume writes both.
     */
    private float rightVolume = 1.0f;

    private CodecWrapper decodeCodec;
    private CodecWrapper encodeCodec;
    private AudioCutDecoder audioDecoder;
    private AudioEncoder audioEncoder;

    private MediaFormat trackFormat;
    /**
     * Seeded from the extractor's track format, then overwritten with the decoder's reported
     * output format. The resampler, the encoder configuration and the PCM conversion read whatever
     * value is current when they are created.
     */
    private int sampleRate;
    private int channelCount;
    /**
     * Set by prepareEncoder. Its channel count is the target channel count for convertPcm in
     * onAudioDecode; until it exists, the track's own channel count is used.
     */
    private MediaFormat encodeFormat;
    /**
     * Multiplied by 1000 for the decoder's microsecond cut range, and by 2000 when turning encoder
     * timestamps into progress.
     */
    private long durationMs;

    //重采样相关
    private AudioDecodeResampler resampler;
    /**
     * The resampler writes the background clip to this path. resampledStream reads it back and is
     * reopened at end of file, so the clip repeats.
     */
    private String resampledPath;
    private FileInputStream resampledStream;

    /**
     * These flags are needed because the prepare, stop and start helpers are called from several
     * callbacks; they let each step take effect at most once.
     */
    private boolean resampleStarted = false;
    private boolean resampleStopped = false;
    private boolean resampleReleased = false;
    private boolean encoderPrepared = false;
    private boolean encodeStarted = false;

    /**
     * When set, it receives each decoded buffer's timestamp in milliseconds through seekTo.
     */
    private Filter presentationListener;

    /**
     * bgMusic supplies the clip path and its start and end times. No codec work happens until
     * prepare.
     */
    public AudioFileComposer(Context context, MediaExtractor extractor, EffectItem bgMusic, long durationMs) {
        this.context = context;
        this.extractor = extractor;
        this.bgMusic = bgMusic;
        this.durationMs = durationMs;
        this.state = AudioComposeTypes.ComposeState.INIT;
    }

    public void setComposeListener(AudioComposeTypes.AudioComposeListener listener) {
        this.composeListener = listener;
    }

    public void setVolume(float track1Volume, float track2Volume) {
        this.leftVolume = track1Volume;
        this.rightVolume = track2Volume;
    }

    /**
     * Only the decoder is created here; the resampler and encoder come later from the decoding
     * callbacks. Check state afterwards: PREPARED on success, ERROR otherwise.
     */
    public void prepare() {
        Logger.debug("AudioComposerFile", "Prepare.");
        prepareAudioDecoder();
    }

    private void prepareAudioDecoder() {
        int audioTrackIndex = -1;
        try {
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            Logger.error("AudioComposerFile", Log.getStackTraceString(e));
        }
        // -1 covers both a missing audio track and an exception thrown while selecting one.
        if (audioTrackIndex == -1) {
            Logger.debug("AudioComposerFile", "prepareAudioDecoder fail, no track");
            state = AudioComposeTypes.ComposeState.ERROR;
            return;
        }

        trackFormat = extractor.getTrackFormat(audioTrackIndex);
        // These initial values let the resampler and encoder match the source even if the decoder
        // never reports a format change.
        sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        try {
            decodeCodec = CodecFactory.createDecoderWithSurface(trackFormat, null);
            state = AudioComposeTypes.ComposeState.PREPARED;
        } catch (Exception e) {
            Logger.error("AudioComposerFile", Log.getStackTraceString(e));
            if (decodeCodec != null) {
                decodeCodec.release();
            }
            Logger.debug("AudioComposerFile", "prepareAudioDecoder fail, can not init audio decode MediaCodec");
            state = AudioComposeTypes.ComposeState.ERROR;
        }
    }

    /**
     * Starts an AudioDecodeResampler that writes bgMusic, cut to its start and end times, into a
     * new temp file using the current channelCount and sampleRate. A null bgMusic, a null temp
     * file or a resampler that fails to prepare sets ERROR. Once a resampler has started, later
     * calls return at once.
     */
    private void prepareResampler() {
        if (resampleStarted) {
            return;
        }

        if (bgMusic == null) {
            state = AudioComposeTypes.ComposeState.ERROR;
            return;
        }

        if (state == AudioComposeTypes.ComposeState.ERROR) {
            return;
        }

        File resampleFile = FileUtil.createLiteAudioFile(context);
        if (resampleFile != null) {
            resampledPath = resampleFile.getAbsolutePath();
            resampler = new AudioDecodeResampler(bgMusic.path, resampledPath, channelCount, sampleRate,
                    bgMusic.startTime, bgMusic.endTime);
            resampler.setListener(resampleListener);
            resampler.prepare();
            if (!resampler.isPrepared()) {
                state = AudioComposeTypes.ComposeState.ERROR;
            } else {
                resampler.start();
                resampleStarted = true;
            }
        } else {
            state = AudioComposeTypes.ComposeState.ERROR;
        }
    }

    /**
     * Builds the encoder configuration from the current sampleRate and channelCount, so a call
     * made after onAudioFormatChanged uses the decoder's real output format. encodeFormat is
     * assigned before the codec is created, so it is set even when creation fails and state
     * becomes ERROR.
     */
    private void prepareEncoder() {
        if (encoderPrepared) {
            return;
        }

        if (state == AudioComposeTypes.ComposeState.ERROR) {
            return;
        }

        AudioConfiguration createEncodeAudioConfig = MediaUtil.createAudioEncodeConfiguration(sampleRate, channelCount);
        encodeFormat = MediaUtil.getAudioEncodeFormat(createEncodeAudioConfig);

        try {
            encodeCodec = CodecFactory.createAudioEncoder(createEncodeAudioConfig);
            encoderPrepared = true;
        } catch (Exception e) {
            Logger.error("AudioComposerFile", Log.getStackTraceString(e));
            if (encodeCodec != null) {
                encodeCodec.release();
            }
            Logger.debug("AudioComposerFile", "prepareEncoder fail, can not init encode MediaCodec");
            state = AudioComposeTypes.ComposeState.ERROR;
        }
    }

    /**
     * bgMusic must be non-null, because the log line dereferences it before the state check. State
     * becomes RUNNING only after decoding has been started.
     */
    public void start() {
        Logger.debug("AudioComposerFile", "Start. mDuration=" + durationMs + ", mBgMusic.startTime=" + bgMusic.startTime + ", mBgMusic.endTime=" + bgMusic.endTime);
        if (state != AudioComposeTypes.ComposeState.PREPARED) {
            Logger.debug("AudioComposerFile", "Composer haven't prepared before.");
            return;
        }
        startDecoding();
        state = AudioComposeTypes.ComposeState.RUNNING;
    }

    private void startDecoding() {
        // decodeListener drives the resampler, the encoder and the mixing. The cut range is in
        // microseconds: for example, durationMs 3000 gives 0 to 3,000,000.
        audioDecoder = new AudioCutDecoder(decodeCodec, extractor);
        audioDecoder.setListener(decodeListener);
        //裁剪设定
        audioDecoder.cutRange(0, durationMs * 1000);
        //欲终止操作
        audioDecoder.setStopRequested(true);
        //开始解码
        audioDecoder.start();
    }

    /**
     * Stops the resampler, the decoder and the encoder in that order. The terminal state is set
     * later by encodeListener.onEncodeFinished, not here.
     */
    public void stop() {
        if (state != AudioComposeTypes.ComposeState.RUNNING) {
            return;
        }

        Logger.debug("AudioComposerFile", "Audio compose stop.");

        if (resampler != null) {
            resampler.stop();
        }

        if (audioDecoder != null) {
            audioDecoder.stop();
        }

        if (audioEncoder != null) {
            audioEncoder.stop(true);
        }
    }

    /**
     * Progress is halved so that resampling fills the first half of overall progress; for example,
     * 0.6 is reported as 0.3.
     */
    private AudioDecodeResampler.ResampleListener resampleListener = new AudioDecodeResampler.ResampleListener() {
        @Override
        public void onProgress(float progress) {
            Logger.debug("AudioComposerFile", "resample progress:" + progress);
            if (composeListener != null) {
                composeListener.onProgress(progress/2);
            }
        }

        @Override
        public void onFinished() {
            Logger.debug("AudioComposerFile", "resample finished.");
            prepareEncoder();
            startEncoding();
        }

        @Override
        public void onError() {
            Logger.error("AudioComposerFile", "resample error.");
            prepareEncoder();
            startEncoding();
        }
    };

    /**
     * lastPresentationTimeUs keeps the latest decoded timestamp so that the end-of-stream buffer
     * can carry it.
     */
    private DecodeListener decodeListener = new DecodeListener() {
        private long lastPresentationTimeUs;

        @Override
        public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            // The first decoded buffer builds and starts the encoder if nothing has done so yet;
            // later buffers skip this because audioEncoder is then set.
            if (audioEncoder == null && state != AudioComposeTypes.ComposeState.ERROR) {
                prepareEncoder();
                startEncoding();
            }

            //执行preparedResampler
            prepareResampler();

            // This runs for every buffer. prepareResampler starts the resampler once, stopResampler
            // waits once for it to finish, and releaseResampler once stops what is left of it.
            stopResampler();

            releaseResampler();

            if (presentationListener != null) {
                presentationListener.seekTo(bufferInfo.presentationTimeUs / 1000);
            }

            // Restricts the buffer to the valid region reported by the decoder before copying it
            // into an array.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] bufArray = new byte[bufferInfo.size];
            buffer.get(bufArray);

            //channel
            int tempOutChannelCount;
            // Converts to the encoder's channel count at 16 bits per sample. For example, a mono
            // track with a stereo encoder format turns 4 bytes (two samples) into 8 bytes.
            if (encodeFormat != null) {
                tempOutChannelCount = encodeFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else {
                tempOutChannelCount = channelCount;
            }

            bufArray = AudioSampleConverter.convertPcm(bufArray, channelCount, 16, tempOutChannelCount, 16);
            // Applies the global AudioVolume level in place, before mixing.
            AudioVolume.applyVolume(bufArray, bufArray.length, AudioVolume.getVolume());
            //混音处理
            byte[] resampledData = new byte[bufArray.length];
            int resampledCount = 0;
            try {
                // Fills resampledData with exactly as many background bytes as the converted track
                // buffer holds. At end of file the stream is closed and reopened from the start,
                // so a clip shorter than the track loops. The loop exits only when the buffer is
                // full or an IOException is thrown.
                if (resampledStream != null) {
                    while (resampledCount < resampledData.length) {
                        int count = resampledStream.read(resampledData, resampledCount, resampledData.length - resampledCount);
                        if (count == -1) {
                            resampledStream.close();
                            File file = new File(resampledPath);
                            if (file.length() > 0) {
                                resampledStream = new FileInputStream(file);
                            }
                            continue;
                        }
                        resampledCount += count;
                    }
                }
            } catch (IOException e) {
                Logger.error("AudioComposerFile", Log.getStackTraceString(e));
            }
            // Without a stream, resampledCount stays 0 and the track passes through unmixed.
            // Otherwise each 16-bit sample becomes track*leftVolume + background*rightVolume,
            // clamped to the short range.
            if (resampledCount > 0) {
                bufArray = AudioSampleConverter.mixBuffers(bufArray, resampledData, bufArray.length, resampledCount, leftVolume, rightVolume);
            }

            //快速复制数据
            ByteBuffer byteBuffer = ByteBuffer.allocate(bufArray.length);
            byteBuffer.position(0);
            byteBuffer.limit(bufArray.length);
            byteBuffer.put(bufArray);
            byteBuffer.flip();
            // A new BufferInfo describes the array from offset 0 with its new length, because
            // conversion may have changed the size; timestamp and flags are kept from the decoder.
            MediaCodec.BufferInfo tempInfo = new MediaCodec.BufferInfo();
            tempInfo.set(0, bufArray.length, bufferInfo.presentationTimeUs, bufferInfo.flags);
            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
            // Buffers decoded before the encoder exists are dropped.
            if (audioEncoder != null) {
                audioEncoder.queueInput(byteBuffer, tempInfo);
            }
        }

        @Override
        public void onDecodeFinished(boolean isInterrupt) {
            Logger.debug("AudioComposerFile", "audio decode finished.");
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.position(0);
            buffer.put((byte) 0);
            buffer.flip();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.set(0, 1,
                    lastPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            if (audioEncoder != null) {
                audioEncoder.queueInput(buffer, bufferInfo);
            }
        }

        @Override
        public void onAudioFormatChanged(MediaFormat format) {
            AudioFileComposer.this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            AudioFileComposer.this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            Logger.debug("AudioComposerFile", "audio format changed:mAudioSampleRate=" + AudioFileComposer.this.sampleRate + ", mAudioChannelCount=" + AudioFileComposer.this.channelCount);
            MetaDataBuilder.getInstance().putInGroup(MetaDataBuilder.getInstance().get("key_desc_parent_transcode"), "compose-af-chg", format.toString());

            prepareResampler();
            stopResampler();
            releaseResampler();
        }
    };

    /**
     * Pauses the resampler at most once. Before prepareResampler has created a resampler it does
     * nothing and leaves the flag unset, so a later call can still take effect.
     */
    private void stopResampler() {
        if (resampleStopped) {
            return;
        }

        if (resampler != null) {
            resampler.pause();
            resampleStopped = true;
        }
    }

    /**
     * Needs a prepared encoder and a resampledPath already set by prepareResampler, and runs once.
     * resampledStream is opened only if the resample file holds data at this moment; otherwise no
     * background is mixed for the rest of the composition.
     */
    private void startEncoding() {
        if (encodeStarted || !encoderPrepared) {
            return;
        }

        audioEncoder = new AudioEncoder(encodeCodec, encodeFormat);
        audioEncoder.setEncodeListener(encodeListener);

        try {
            File file = new File(resampledPath);
            if (file.length() > 0) {
                resampledStream = new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            Logger.error("AudioComposerFile", Log.getStackTraceString(e));
            if (resampledStream != null) {
                try {
                    resampledStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        audioEncoder.start();
        encodeStarted = true;
    }

    /**
     * Output is forwarded only when a composeListener is set. Timestamps are forced upward: one
     * below the previous becomes previous + 10 µs, so 90,000 after 100,000 becomes 100,010.
     */
    private EncodeListener encodeListener = new EncodeListener() {
        private long lastPresentationTimeUs;

        @Override
        public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
            if (composeListener != null) {
                if (bi.presentationTimeUs < lastPresentationTimeUs) {
                    bi.presentationTimeUs = lastPresentationTimeUs + 10;
                }
                lastPresentationTimeUs = bi.presentationTimeUs;
                composeListener.onBuffer(bb, bi);
                // Maps encoder time onto 0.5 and above: pts / (durationMs * 2000) + 0.5. For
                // example, durationMs 10,000 with pts 5,000,000 gives 0.75.
                float progress = (float) bi.presentationTimeUs / (durationMs * 2000L) + 0.5f;
                Logger.debug("AudioComposerFile", "onAudioEncode progress:" + progress);
                composeListener.onProgress(progress);
            }
        }

        @Override
        public void onEncodeFinished(boolean isInterrupt) {
            if (isInterrupt) {
                state = AudioComposeTypes.ComposeState.INTERRUPT;
            } else {
                state = AudioComposeTypes.ComposeState.FINISHED;
            }
            if (resampledStream != null) {
                try {
                    resampledStream.close();
                } catch (IOException e) {
                    Logger.error("AudioComposerFile", Log.getStackTraceString(e));
                }
            }
            if (composeListener != null) {
                composeListener.onFinished(isInterrupt);
            }
            Logger.debug("AudioComposerFile", "compose encode finished.");
        }

        @Override
        public void onAudioFormatChange(MediaFormat format) {
            Logger.debug("AudioComposerFile", "compose encode onAudioFormatChange format:" + format);
            if (composeListener != null) {
                composeListener.onFormatChanged(format);
            }
        }
    };

    /**
     * Called right after stopResampler on each decoder callback; stops the resampler only once.
     */
    private void releaseResampler() {
        if (resampler != null && !resampleReleased) {
            resampler.stop();
            resampleReleased = true;
        }
    }
}
