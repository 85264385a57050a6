package com.garbeto.media.encoder;

import android.media.AudioFormat;

import com.garbeto.media.configuration.AudioConfiguration;

public class PcmBufferUtils {
    /**
     * Bytes of PCM in one AAC frame, 1024 samples per channel: 4096 for 16-bit stereo.
     */
    public static int getBufferSize(AudioConfiguration configuration) {
        int bytesPerSample = configuration.encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        return 1024 * configuration.channel * bytesPerSample;
    }
}
