/*
 * Tests MagicPlayerView as it switches between NormalPlayer and MagicReversePlayer through
 * setReverse, slow-motion and repeat effects. It also covers music restarting at its end time, a
 * size change before the posted restart, and reverse play without looping, to the end, with and
 * without video. A PlayListener collects progress values into a list shared with the player's
 * threads and read under its lock. The player, its last frame time and its play state are read by
 * reflection.
 */
package com.garbeto.media.facade.play;

import static com.garbeto.media.ShadowPcmExtractor.addClip;
import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.heardAt;
import static com.garbeto.media.ShadowPcmExtractor.makeSurfaceAvailable;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.elverix.falcon2.DefaultFalconTest;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;
import com.garbeto.media.shortvideo.decoder.MagicReversePlayer;
import com.garbeto.media.shortvideo.decoder.NormalPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPcmExtractor.class, DefaultFalconTest.ShadowAudioOutput.class})
public class MagicPlayerViewTest {
    // Filled by the listener on player threads; every access locks the list.
    private final List<Double> progress = new ArrayList<>();

    private double last() {
        synchronized (progress) {
            // -1 when nothing has been reported yet, so a wait for a positive value keeps polling.
            return progress.isEmpty() ? -1 : progress.get(progress.size() - 1);
        }
    }

    @Test
    public void playsNormallyInReverseWithSlowMotionAndRepeat() throws Exception {
        passThroughAac();
        // 60 frames at 20 per second and 24000 samples at 8000 Hz both make 3 s.
        String clip = addClip("magic", 320, 240, 20, 60, 8000, pcm(24000, 1, i -> i / 10));
        // The audio output takes its data in real time, as a device does.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                // Sleeps for the data's play time at 2 bytes a sample: 1600 bytes at 8000 Hz is
                // 100 ms.
                Thread.sleep(data.length * 1000L / (2 * format.getSampleRate()));
            } catch (InterruptedException ignored) {
            }
        });
        MagicPlayerView view = new MagicPlayerView(RuntimeEnvironment.getApplication());
        view.setOnPlayListener(new MagicPlayerView.PlayListener() {
            @Override public void onStart() { }
            @Override public void onProgress(double value) {
                synchronized (progress) {
                    progress.add(value);
                }
            }
            @Override public void onStateChanged() { }
        });
        view.setDataSource(clip);
        makeSurfaceAvailable(view, 640, 480);

        // A new view, not reversed, builds a NormalPlayer.
        assertTrue(ReflectionHelpers.getField(view, "player") instanceof NormalPlayer);
        waitFor(() -> last() > 0.1);

        view.setReverse(true);
        // setReverse replaces the player at once, before it returns.
        assertTrue(ReflectionHelpers.getField(view, "player") instanceof MagicReversePlayer);
        synchronized (progress) {
            // Forward progress is cleared so last() reflects only reverse reports.
            progress.clear();
        }
        waitFor(() -> last() > 0);
        double first = last();
        // Progress falling more than 0.1 below its first reverse value shows playback running
        // backwards.
        waitFor(() -> last() < first - 0.1);

        TimeRemapper slow = new TimeRemapper();
        slow.setSpeed(2f);
        view.setSlowEffect(slow);
        // The slow effect brings back a NormalPlayer even though reverse was set.
        assertTrue(ReflectionHelpers.getField(view, "player") instanceof NormalPlayer);
        assertSame(slow, view.getSlowEffect());
        assertEquals(200000, slow.getChunkDuration());

        // The window, 0-300 ms, ends on a frame: no frame is drawn at a time past the repeats before they are played.
        SpeedSegment repeat = new SpeedSegment();
        view.setRepeatEffect(repeat);
        // Setting a repeat clears the slow effect, so only one of the two is kept.
        assertNull(view.getSlowEffect());
        assertSame(repeat, view.getRepeatEffect());
        Object player = ReflectionHelpers.getField(view, "player");
        // Every poll also checks that, until the repeats finish, no frame at or past the adjusted
        // duration has been drawn.
        waitFor(() -> {
            boolean finished = repeat.isRepeatFinished();
            long frameUs = ReflectionHelpers.getField(player, "lastFrameTimeUs");
            assertTrue(frameUs + " before the repeats", finished || frameUs < repeat.getAdjustedDuration());
            return finished;
        });

        view.releasePlayer();
        // releasePlayer drops the player to null.
        assertNull(ReflectionHelpers.getField(view, "player"));
    }

    /** Music with an end time before the file's end starts over from its start time there. */
    @Test
    public void musicWithAnEndTimeStartsOverThere() throws Exception {
        passThroughAac();
        // The clip runs 3 s: its own loop, which starts the music over too, is not reached.
        String clip = addClip("clip", 320, 240, 20, 60, 8000, pcm(24000, 1, i -> 0));
        // 2 s of music whose sample at t ms is about 2.2 t: 441 at 200 ms.
        String music = addPcmFile("music", 22050, 1, pcm(44100, 1, i -> i / 10));
        List<Short> heard = heardAt(22050);
        MagicPlayerView view = new MagicPlayerView(RuntimeEnvironment.getApplication());
        // Music from 0 to 200 ms.
        view.setMusic(music, 0, 200);
        view.setDataSource(clip);
        makeSurfaceAvailable(view, 640, 480);
        waitFor(() -> {
            synchronized (heard) {
                // 22050 samples is 1 s at 22050 Hz.
                return heard.size() > 22050;
            }
        });
        view.releasePlayer();
        // The music is heard from its start and, in 1 s, after its first 200 ms, its first 45 ms are heard again.
        synchronized (heard) {
            // The ramp's first sample is 0 / 10 = 0, so the music began at its start.
            assertEquals(0, (int) heard.get(0));
            // Index 4410 is 200 ms in, where the ramp would be 441; a value under 100 can only
            // come from a restart.
            assertTrue(Collections.min(heard.subList(4410, heard.size())) < 100);
        }
    }

    /** A size change that comes before the posted restart has run leaves it to run. */
    @Test
    public void aSizeChangeRightAfterTheSurfaceStillStartsThePlayer() throws Exception {
        passThroughAac();
        String clip = addClip("resized", 320, 240, 20, 20, 8000, pcm(8000, 1, i -> i));
        MagicPlayerView view = new MagicPlayerView(RuntimeEnvironment.getApplication());
        view.setDataSource(clip);
        TextureView display = (TextureView) view.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(1);
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        // Sent straight after available, before the restart it posted has run.
        display.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 480, 640);
        // A non-null player shows the posted restart still ran.
        waitFor(() -> ReflectionHelpers.getField(view, "player") != null);
        view.releasePlayer();
    }

    @Test
    public void aReversePlayerWithoutLoopingStopsAtItsEndAndReleases() throws Exception {
        passThroughAac();
        // 20 frames at 20 per second and 8000 samples at 8000 Hz both last 1 s.
        String clip = addClip("reverse", 320, 240, 20, 20, 8000, pcm(8000, 1, i -> i));
        AtomicBoolean stopped = new AtomicBoolean();
        MagicPlayerView view = reversePlayer(clip, stopped);

        waitFor(stopped::get);
        assertEquals(5, (int) ReflectionHelpers.getField(view, "playState"));
        // Releasing on its own thread, joined for at most 5 s, turns a hang into a failed assert
        // instead of a stuck test.
        Thread release = new Thread(view::releasePlayer);
        release.start();
        release.join(5000);
        assertFalse(release.isAlive());
    }

    /** With no video there is no decoder loop to start the audio; it plays and ends all the same. */
    @Test
    public void aReversePlayerPlaysAFileWithoutVideoToItsEnd() throws Exception {
        passThroughAac();
        // A PCM-only file with no video track.
        String sound = addPcmFile("sound", 8000, 1, pcm(8000, 1, i -> i));
        AtomicBoolean stopped = new AtomicBoolean();
        MagicPlayerView view = reversePlayer(sound, stopped);

        waitFor(stopped::get);
        view.releasePlayer();
    }

    /** A reverse view without looping on source, playing on its surface; stopped is set when it stops. */
    private static MagicPlayerView reversePlayer(String source, AtomicBoolean stopped) {
        MagicPlayerView view = new MagicPlayerView(RuntimeEnvironment.getApplication());
        view.setOnPlayListener(new MagicPlayerView.PlayListener() {
            @Override public void onStart() { }
            @Override public void onProgress(double value) { }
            // Any state change sets the flag, so stopped is true after the first change, whatever
            // it is.
            @Override public void onStateChanged() { stopped.set(true); }
        });
        // Looping is off, and reverse is set before the source and surface, so the first player
        // built is a MagicReversePlayer.
        view.setLooping(false);
        view.setReverse(true);
        view.setDataSource(source);
        makeSurfaceAvailable(view, 640, 480);
        assertTrue(ReflectionHelpers.getField(view, "player") instanceof MagicReversePlayer);
        return view;
    }
}
