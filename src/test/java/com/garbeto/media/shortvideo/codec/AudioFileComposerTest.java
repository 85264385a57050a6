/*
 * Composes a one-second stereo voice track with a 300 ms mono music clip at 22050 Hz over 500 ms,
 * and checks the encoded output through the listener. Both signals are constant and the codec
 * passes data through, so every output sample shows the mix: voice 1000 × 1.0 plus music 4000 ×
 * 0.25 gives 2000. Music shorter than 500 ms must loop, or the stretch without it would read 1000.
 */
package com.garbeto.media.shortvideo.codec;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.assertEverySample;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.utils.MediaUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class AudioFileComposerTest {

    @Test
    public void mixesLoopedMusicUnderTheTrackAtTheVolumesSet() throws Exception {
        passThroughAac();
        // 44100 stereo frames of 1000, one second at 44100 Hz.
        String voice = addPcmFile("voice", 44100, 2, pcm(44100, 2, i -> 1000));
        EffectItem music = new EffectItem();
        // 6615 mono frames at 22050 Hz last 300 ms, matching endTime.
        music.path = addPcmFile("music", 22050, 1, pcm(6615, 1, i -> 4000));
        music.endTime = 300;
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        CountDownLatch finished = new CountDownLatch(1);
        // Starts true, so only the callback can clear it.
        boolean[] interrupted = {true};
        AudioFileComposer composer = new AudioFileComposer(RuntimeEnvironment.getApplication(),
                MediaUtil.createExtractor(voice), music, 500);
        // Voice weight 1.0, music weight 0.25.
        composer.setVolume(1.0f, 0.25f);
        composer.setComposeListener(new AudioComposeTypes.AudioComposeListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFormatChanged(MediaFormat format) {
            }

            @Override
            public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                byte[] bytes = MediaHost.bytes(buffer, info.offset, info.size);
                // Appends each encoded buffer's valid bytes in the order they are delivered.
                encoded.write(bytes, 0, bytes.length);
            }

            @Override
            public void onFinished(boolean isInterrupt) {
                interrupted[0] = isInterrupt;
                finished.countDown();
            }
        });

        composer.prepare();
        composer.start();

        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertFalse(interrupted[0]);
        // Counted in shorts, not bytes: 44100 of them are 22050 stereo frames, 500 ms.
        short[] mixed = samples(encoded.toByteArray());
        // 500 ms of stereo, rounded up to the decoder's last 2048-frame sample
        assertTrue(mixed.length >= 44100 && mixed.length < 44100 + 2 * 2048);
        // Checking every sample means a gap in the looped music or a wrong weight shows up.
        assertEverySample(2000, mixed);
    }
}
