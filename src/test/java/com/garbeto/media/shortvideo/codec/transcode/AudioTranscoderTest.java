/*
 * Runs the transcode AudioTranscoder on an extractor whose audio track is already selected,
 * limited to the range 250 to 750 ms at half volume. The listener collects the output format and
 * the encoded bytes. Because the AAC codec passes data through, those bytes are the scaled PCM
 * itself. The test expects AAC with two channels, about 500 ms of stereo, and every sample at 1000
 * × 0.5 = 500.
 */
package com.garbeto.media.shortvideo.codec.transcode;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.assertEverySample;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.utils.MediaUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class AudioTranscoderTest {

    @Test
    public void encodesTheRangeOfTheSelectedTrackAtTheVolumeSet() throws Exception {
        passThroughAac();
        // One second of stereo at 44100 Hz, every sample 1000.
        MediaExtractor extractor = MediaUtil.createExtractor(addPcmFile("clip", 44100, 2, pcm(44100, 2, i -> 1000)));
        // Selects the audio track before the extractor is handed to the transcoder.
        MediaUtil.getAndSelectAudioTrackIndex(extractor);
        MediaFormat[] format = new MediaFormat[1];
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // Starts true, so only onAudioFinished can clear it.
        boolean[] interrupted = {true};
        CountDownLatch finished = new CountDownLatch(1);
        AudioTranscoder transcoder = new AudioTranscoder(extractor, null);
        // In microseconds: a 500 ms window.
        transcoder.setRange(250000, 750000);
        transcoder.setVolume(0.5f);
        transcoder.setListener(new AudioTranscoder.Listener() {
            @Override
            public void onAudioFormatChange(MediaFormat f) {
                // Kept for the mime and channel checks after the run.
                format[0] = f;
            }

            @Override
            public void onAudioData(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                byte[] bytes = MediaHost.bytes(buffer, info.offset, info.size);
                encoded.write(bytes, 0, bytes.length);
            }

            @Override
            public void onAudioFinished(boolean i) {
                interrupted[0] = i;
                finished.countDown();
            }
        });

        transcoder.start();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertFalse(interrupted[0]);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, format[0].getString(MediaFormat.KEY_MIME));
        assertEquals(2, format[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // Counted in shorts: 44100 of them make 22050 stereo frames, 500 ms.
        short[] samples = samples(encoded.toByteArray());
        // 500 ms of stereo, rounded up to the decoder's last 2048-frame sample
        assertTrue(samples.length >= 44100 && samples.length < 44100 + 2 * 2048);
        // Each sample is 1000 scaled by 0.5.
        assertEverySample(500, samples);
    }
}
