package com.garbeto.media.shortvideo.codec.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.shortvideo.audio.AudioEncoder;
import com.garbeto.media.shortvideo.audio.AudioVolume;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.EncodeListener;
import com.garbeto.media.shortvideo.transcode.AudioCutDecoder;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * Decodes the selected audio track of an extractor over a time range, scales it by the volume and
 * encodes it to AAC, handing the encoded samples to a callback (a muxer's writer). The encoder
 * takes the decoder's output rate and channel count.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioTranscoder implements DecodeListener, EncodeListener {
    private static final String TAG = "AudioTranscoder";

    public interface Callback {
        void onAudioFormatChange(MediaFormat format);

        void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo info);

        /**
         * @param interrupted true after stop(), false at the end of the range
         */
        void onAudioFinished(boolean interrupted);
    }

    public interface Listener extends Callback {
    }

    private MediaExtractor extractor;
    private MediaFormat format;
    private Callback callback;
    private AudioCutDecoder decoder;
    private AudioEncoder encoder;
    private long startUs = 0;
    private long endUs = Long.MAX_VALUE;
    private float volume = 1.0f;
    private byte[] pcm;

    /**
     * @param format the track's format, or null to read it from the extractor's selected track
     */
    public AudioTranscoder(MediaExtractor extractor, MediaFormat format) {
        this.extractor = extractor;
        this.format = format;
    }

    public void setRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    public void setListener(Listener listener) {
        callback = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * An MP3 source needs nothing of its own: the encoder follows the decoder's output format,
     * which also covers MP3 decoders whose channel layout differs from the track's.
     */
    public void setMpegSource(boolean mpeg) {
    }

    /**
     * Failing to create the decoder is reported as an interrupted finish.
     */
    public void start() {
        try {
            if (format == null) {
                format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
            }
            decoder = new AudioCutDecoder(CodecFactory.createDecoderWithSurface(format, null), extractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            if (callback != null) {
                callback.onAudioFinished(true);
            }
            return;
        }
        decoder.setListener(this);
        decoder.cutRange(startUs, endUs);
        decoder.start();
    }

    /**
     * Ends decoding early; the encoder drains what it holds and finishes as interrupted.
     */
    public void stop() {
        if (decoder != null) {
            decoder.stop();
        }
    }

    @Override
    public void onAudioFormatChanged(MediaFormat format) {
        if (encoder != null) {
            return;
        }
        AudioConfiguration configuration = MediaUtil.createAudioEncodeConfiguration(
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        try {
            encoder = new AudioEncoder(CodecFactory.createAudioEncoder(configuration),
                    MediaUtil.getAudioEncodeFormat(configuration));
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return;
        }
        encoder.setEncodeListener(this);
        encoder.start();
    }

    @Override
    public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (encoder == null) {
            return;
        }
        if (pcm == null || pcm.length < info.size) {
            pcm = new byte[info.size];
        }
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        buffer.get(pcm, 0, info.size);
        AudioVolume.applyVolume(pcm, info.size, volume);
        MediaCodec.BufferInfo scaled = new MediaCodec.BufferInfo();
        scaled.set(0, info.size, info.presentationTimeUs, info.flags);
        encoder.queueInput(ByteBuffer.wrap(pcm), scaled);
    }

    @Override
    public void onDecodeFinished(boolean interrupted) {
        if (encoder != null) {
            encoder.stop(interrupted);
        } else if (callback != null) {
            callback.onAudioFinished(true);
        }
    }

    @Override
    public void onAudioFormatChange(MediaFormat format) {
        if (callback != null) {
            callback.onAudioFormatChange(format);
        }
    }

    @Override
    public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (callback != null && info.size > 0) {
            callback.onAudioData(buffer, info);
        }
    }

    @Override
    public void onEncodeFinished(boolean interrupted) {
        if (callback != null) {
            callback.onAudioFinished(interrupted);
        }
    }
}
