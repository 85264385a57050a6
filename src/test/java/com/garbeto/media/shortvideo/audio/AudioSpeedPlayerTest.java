/*
 * Plays a 500 ms mono track through AudioSpeedPlayer at half speed and at double speed, then
 * checks how much audio reached the AudioTrack and what the player's clock reports. A Robolectric
 * AudioTrack listener counts the written bytes; it is registered for one playback and removed
 * after it, so the two runs are counted apart. Whatever the speed, the clock must stay in the
 * music's own time, 500 ms.
 */
package com.garbeto.media.shortvideo.audio;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.ShadowPcmExtractor;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class AudioSpeedPlayerTest {

    @Test
    public void playsHalfAndDoubleSpeedWhileItsClockKeepsTheMusicTime() throws Exception {
        passThroughAac();
        // 22050 mono frames at 44100 Hz last 500 ms.
        String music = addPcmFile("music", 44100, 1, pcm(22050, 1, i -> (int) (8000 * Math.sin(i * 0.05))));

        // Half speed stretches the 22050 frames to 44100.
        assertPlayback(music, 0.5f, 44100);
        // Double speed squeezes them to 11025.
        assertPlayback(music, 2f, 11025);
    }

    private void assertPlayback(String music, float speed, int expectedFrames) throws Exception {
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(counter);
        CountDownLatch decoded = new CountDownLatch(1);
        AudioSpeedPlayer player = new AudioSpeedPlayer();
        player.setDataSource(music);
        player.setSpeed(speed);
        player.setDecodeListener(new DecodeListener() {
            @Override
            public void onAudioDecode(ByteBuffer b, MediaCodec.BufferInfo i) {
            }

            @Override
            public void onAudioFormatChanged(MediaFormat f) {
            }

            @Override
            public void onDecodeFinished(boolean m) {
                decoded.countDown();
            }
        });

        player.prepare();
        player.start();
        // onDecodeFinished only marks the end of decoding; writes to the track may still follow.
        assertTrue(decoded.await(10, TimeUnit.SECONDS));
        // Waits until the count stays the same across a 100 ms sleep, so audio written after
        // decoding ended is included.
        for (int last = -1; last != written.get(); Thread.sleep(100)) {
            last = written.get();
        }

        // Two bytes per 16-bit mono frame, e.g. 44100 frames give 88200 bytes, with 8 bytes of
        // slack.
        assertEquals(expectedFrames * 2, written.get(), 8);
        // Music time rather than playback time: 500 ms at either speed, within 1 ms.
        assertEquals(500000, player.getCurrentTimeUs(), 1000);
        player.release();
        // Left registered, this counter would also count the next playback's writes.
        ShadowAudioTrack.removeAudioDataListener(counter);
    }
}
