/*
 * Tests SoundEffectComposer placing one EffectTrack over a video's mono 32000 Hz audio. The
 * listener keeps the output format and each buffer's samples in a TreeMap keyed by timestamp. A
 * latch opens on the buffer flagged end of stream. The test then checks the output format and the
 * level of every full 32 ms chunk: the effect plus half the original inside the effect's window,
 * the original elsewhere.
 */
package com.garbeto.media.soundeffect.compose;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.shortvideo.codec.AudioComposeTypes;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class SoundEffectComposerTest {

    @Test
    public void placesAnEffectAtItsTimeOverTheOriginalAudio() throws Exception {
        passThroughAac();
        String video = addPcmFile("video", 32000, 1, pcm(32000, 1, i -> 2000));
        EffectTrack effect = new EffectTrack();
        // The effect is stereo at 16000 Hz, unlike the video, yet the assertions below expect mono
        // 32000 Hz output.
        effect.setName(addPcmFile("effect", 16000, 2, pcm(8000, 2, i -> 6000)));
        effect.setStartTime(320);
        // Start 320 and end 640 line up with the 320000 and 608000 us limits in the check below.
        effect.setEndTime(640);
        DefaultEffectContainer container = new DefaultEffectContainer();
        container.getTracks().add(effect);
        MediaFormat[] format = new MediaFormat[1];
        Map<Long, short[]> chunks = new TreeMap<>();
        CountDownLatch ended = new CountDownLatch(1);
        SoundEffectComposer composer = new SoundEffectComposer(MediaUtil.createExtractor(video));
        composer.setContainer(container);
        composer.setCallback(new AudioComposeTypes.AudioComposeListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFormatChanged(MediaFormat f) {
                format[0] = f;
            }

            @Override
            public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // Each buffer is converted to shorts inside the callback, so the map holds its own
                // arrays.
                chunks.put(info.presentationTimeUs, samples(MediaHost.bytes(buffer, info.offset, info.size)));
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    ended.countDown();
                }
            }

            @Override
            public void onFinished(boolean isInterrupt) {
            }
        });

        composer.start();

        // Fails after 10 s if no end-of-stream buffer arrived.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // The encoder is set up for what it is fed: mono at the video's rate.
        assertEquals(1, format[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(32000, format[0].getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // 1024-frame chunks of 32 ms; the effect's decoder stops 50 ms before its end.
        for (long ptsUs = 0; ptsUs < 960000; ptsUs += 32000) {
            // For example, the chunk at 576000 ends at 608000 and expects 7000, while the chunk at
            // 608000 expects 2000. Thirty chunks up to 960000 are checked; what follows is not.
            short expected = (short) (ptsUs >= 320000 && ptsUs < 608000 ? 6000 + 2000 / 2 : 2000);
            short[] chunk = chunks.get(ptsUs);
            // A missing timestamp gives a null chunk, and this line then throws.
            assertEquals(1024, chunk.length);
            for (short sample : chunk) {
                assertEquals("at " + ptsUs, expected, sample);
            }
        }
    }
}
