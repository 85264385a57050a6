package com.garbeto.media.core.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.encoder.PcmBufferUtils;

public class MediaFormatFactory {
    /**
     * Rounds a frame side to the nearest multiple of 16, as video codecs need; exact halves round
     * down, e.g. 405 gives 400 and 1080 gives 1072.
     */
    public static int alignSize(int size) {
        return (size + 7) / 16 * 16;
    }

    /**
     * An AAC-LC format at the configuration's rate, channels and bitrate (kbps).
     */
    public static MediaFormat createAudioFormat(AudioConfiguration configuration) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                configuration.frequency, configuration.channel);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, configuration.bps * 1000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PcmBufferUtils.getBufferSize(configuration));
        return format;
    }

    public static String getMime(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }
}
