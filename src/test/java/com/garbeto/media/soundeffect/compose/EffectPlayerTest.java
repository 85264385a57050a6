/*
 * Checks that EffectPlayer's pause and resume reach the AudioTrack it plays through. A
 * ShadowAudioTrack data listener captures that track the first time data is written. The test
 * polls until it appears, then pauses, resumes and stops the player, checking the play state after
 * each of the first two.
 */
package com.garbeto.media.soundeffect.compose;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import com.garbeto.media.ShadowPcmExtractor;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class EffectPlayerTest {

    @Test
    public void pauseAndResumeReachTheTrack() throws Exception {
        passThroughAac();
        EffectTrack track = new EffectTrack();
        track.setName("file://" + addPcmFile("ding", 44100, 1, pcm(88200, 1, i -> 1000)));
        AtomicReference<AudioTrack> output = new AtomicReference<>();
        // Stores whichever AudioTrack receives data; an AtomicReference, as the write comes from
        // the player's thread.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> output.set(audioTrack));
        EffectPlayer player = new EffectPlayer(track);

        player.startPlayback(0);
        // The main looper is not run, so the end of the ding posts nothing that stops the player.
        for (int i = 0; i < 1000 && output.get() == null; i++) {
            Thread.sleep(10);
        }
        player.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, output.get().getPlayState());
        player.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, output.get().getPlayState());
        // Ends playback so no player thread outlives the test.
        player.stop();
    }
}
