package com.garbeto.media.configuration;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Audio encoder settings: frequency is the sample rate in Hz, channel the channel count, encoding
 * an AudioFormat PCM encoding, source a MediaRecorder.AudioSource, and bps the AAC bitrate in kbps.
 */
public class AudioConfiguration {
    public int frequency = 44100;
    public int channel = 2;
    public int encoding = AudioFormat.ENCODING_PCM_16BIT;
    public int source = MediaRecorder.AudioSource.MIC;
    public int bps = 128;

    public static AudioConfiguration createDefault() {
        return new AudioConfiguration();
    }
}
