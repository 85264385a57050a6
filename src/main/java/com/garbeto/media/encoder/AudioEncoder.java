package com.garbeto.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.shortvideo.audio.EncodeListener;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes PCM arrays to AAC at the configuration's rate, channel count and bitrate, through the
 * two-thread shortvideo.audio.AudioEncoder. If no encoder can be created, every call does nothing.
 */
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";

    private com.garbeto.media.shortvideo.audio.AudioEncoder encoder;
    private AudioEncodeCallback callback;
    private long lastPtsUs;

    public AudioEncoder(AudioConfiguration configuration) {
        try {
            encoder = new com.garbeto.media.shortvideo.audio.AudioEncoder(
                    CodecFactory.createAudioEncoder(configuration), MediaUtil.getAudioEncodeFormat(configuration));
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return;
        }
        encoder.setEncodeListener(new EncodeListener() {
            @Override
            public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                if (callback != null) {
                    callback.onAudioEncode(buffer, info);
                }
            }

            @Override
            public void onAudioFormatChange(MediaFormat format) {
                if (callback != null) {
                    callback.onAudioFormatChange(format);
                }
            }

            @Override
            public void onEncodeFinished(boolean interrupted) {
            }
        });
    }

    public void setCallback(AudioEncodeCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (encoder != null) {
            encoder.start();
        }
    }

    /**
     * Queues length bytes from offset, stamped ptsUs. The bytes are copied before this returns.
     */
    public void encode(byte[] data, int offset, int length, long ptsUs) {
        if (encoder == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(offset, length, ptsUs, 0);
        encoder.queueInput(ByteBuffer.wrap(data), info);
        lastPtsUs = ptsUs;
    }

    /**
     * Ends the stream and returns once the last output, flagged end of stream, has reached the
     * callback.
     */
    public void stop() {
        if (encoder == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        encoder.queueInput(ByteBuffer.allocate(0), info);
        encoder.stop(false);
        encoder = null;
    }
}
