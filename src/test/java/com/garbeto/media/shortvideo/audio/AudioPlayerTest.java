/*
 * Checks that an AudioPlayer set up for mono 16-bit audio at 44100 Hz in stream mode still writes
 * chunks queued while it was paused once play resumes. A listener on the shadow AudioTrack adds up
 * the bytes written, and the test waits until all three chunks have been written.
 */
package com.garbeto.media.shortvideo.audio;

import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.waitFor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void playsWhatWasQueuedWhilePausedOnResume() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // The listener is registered on the shadow class, not on one track, so the test removes it
        // at the end to stop it counting in later tests.
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(counter);
        AudioPlayer player = new AudioPlayer(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        // 1024 mono samples with a constant value of 1000.
        byte[] chunk = pcm(1024, 1, i -> 1000);

        player.play();
        player.pause();
        for (int i = 0; i < 3; i++) {
            player.enqueue(chunk, 0, chunk.length);
        }
        // Gives the writer time to take the chunks while the track is paused.
        Thread.sleep(100);
        player.play();
        // Polls until exactly three chunks' worth of bytes has been written to the track.
        waitFor(() -> written.get() == 3 * chunk.length, () -> { });

        // Playback is stopped before the player is released.
        player.stopPlayback();
        player.release();
        ShadowAudioTrack.removeAudioDataListener(counter);
    }
}
