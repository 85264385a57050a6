/*
 * Checks that AudioDecodeResampler turns a 500 ms mono 44100 Hz sine into 500 ms of interleaved
 * stereo at 48000 Hz, written to a raw PCM file. The same 441 Hz wave is sampled at the new rate
 * and compared sample by sample. The right channel must copy the left.
 */
package com.garbeto.media.shortvideo.codec;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbeto.media.ShadowPcmExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class AudioDecodeResamplerTest {

    @Test
    public void turnsMono44100IntoStereo48000OfTheSameDurationAndWave() throws Exception {
        passThroughAac();
        // 22050 frames of a 441 Hz sine with amplitude 8000, exactly 500 ms at 44100 Hz.
        String tone = addPcmFile("tone", 44100, 1, pcm(22050, 1, i -> (int) Math.round(8000 * Math.sin(2 * Math.PI * 441 * i / 44100))));
        File out = File.createTempFile("tone", ".pcm");
        CountDownLatch finished = new CountDownLatch(1);
        // Two channels at 48000 Hz over 0 to 500, which matches the output length checked below.
        AudioDecodeResampler resampler = new AudioDecodeResampler(tone, out.getPath(), 2, 48000, 0, 500);
        resampler.setListener(new AudioDecodeResampler.ResampleListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinished() {
                finished.countDown();
            }

            @Override
            public void onError() {
            }
        });

        resampler.prepare();
        resampler.start();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        short[] samples = samples(Files.readAllBytes(out.toPath()));
        // 500 ms at 48000 Hz is 24000 frames, each a left and a right short.
        assertEquals(24000 * 2, samples.length);
        // the last output frame lies past the last input frame and holds its value
        for (int k = 0; k < 24000 - 1; k++) {
            // Left sample k must lie within 20 of the ideal wave at k/48000 s; k = 0, for
            // instance, gives 0.
            assertEquals(8000 * Math.sin(2 * Math.PI * 441 * k / 48000), samples[2 * k], 20);
            // The mono input is duplicated, so right equals left exactly.
            assertEquals(samples[2 * k], samples[2 * k + 1]);
        }
    }
}
