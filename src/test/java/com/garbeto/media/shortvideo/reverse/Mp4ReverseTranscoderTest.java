/*
 * Robolectric tests of Mp4ReverseTranscoder over MediaHost's extractor, codec and muxer shadows.
 * reverse() builds a clip, runs the transcoder until onFinished and returns the output path. Each
 * test compares the muxed video timestamps with mirrored() for the clip's length. The clips vary
 * in length and sync-frame spacing, and one also adds a filter effect.
 */
package com.garbeto.media.shortvideo.reverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elverix.falcon2.DefaultFalconTest;
import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.shortvideo.effect.EffectConfig;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Extractor.class, MediaHost.Codec.class, MediaHost.Muxer.class})
public class Mp4ReverseTranscoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Set from onFinished and polled by waitFor; a new test instance starts it at false.
    private boolean finished;

    /** Reverses a clip of 40 ms frames with sound; returns the output file. */
    private String reverse(int frames, int gop) throws Exception {
        return reverse(frames, gop, null);
    }

    /** As reverse(frames, gop), with effects as the filter effect list when not null. */
    private String reverse(int frames, int gop, EffectConfig2 effects) throws Exception {
        MediaHost.addAvcEncoder();
        ShadowPcmExtractor.passThroughAac();
        // The frames argument sets both the video frame count and the PCM length, so longer clips
        // carry proportionally more sound.
        String clip = MediaHost.addClip(folder.getRoot(), "clip.mp4", frames, 25, gop, 16, 16,
                ShadowPcmExtractor.pcm(frames * 1764, 2, i -> 1000));
        String reversed = folder.getRoot() + "/reversed.mp4";
        Mp4ReverseTranscoder reverser = new Mp4ReverseTranscoder(RuntimeEnvironment.getApplication());
        reverser.setPath(clip, reversed);
        if (effects != null) {
            reverser.setFilterEffectList(effects);
        }
        reverser.setListener(new Mp4ReverseTranscoder.OnTranscodeListener() {
            @Override public void onProgress(int progress) { }
            @Override public void onFinished() { finished = true; }
            @Override public void onInterrupted() { }
            @Override public void onError() { }
        });
        // prepare must return NO_ERROR before start; any other code fails the test here.
        assertEquals(Mp4ReverseTranscoder.NO_ERROR, reverser.prepare());
        reverser.start();
        // Blocks until onFinished has set the flag.
        ShadowPcmExtractor.waitFor(() -> finished);
        return reversed;
    }

    /** Frame t stamped duration - t: the last frame first at 40 ms, each frame once, frame 0 last. */
    private static List<Long> mirrored(long durationUs) {
        List<Long> times = new ArrayList<>();
        // Starts at 40000 and includes durationUs, so mirrored(400000) yields ten stamps, 40000 to
        // 400000. The frame at 360000 gets 40000 and frame 0 gets 400000.
        for (long t = 40000; t <= durationUs; t += 40000) {
            times.add(t);
        }
        return times;
    }

    @Test
    public void framesAreEncodedNewestFirstOnTheMirroredClock() throws Exception {
        // 1.6 s with a sync frame every 0.4 s: decoded in two passes, 0.8-1.6 s first.
        String reversed = reverse(40, 10);

        // 40 frames give 40 stamps, 40000 to 1600000, in ascending order.
        assertEquals(mirrored(1600000), MediaHost.times(MediaHost.muxed(reversed, "video/")));
        // Only requires that some audio was muxed; its content is not checked.
        assertTrue(MediaHost.muxed(reversed, "audio/").size() > 0);
    }

    @Test
    public void aClipOfOneGroupOfPicturesFinishes() throws Exception {
        // With the sync spacing equal to the frame count there is a single group, decoded in one
        // pass.
        String reversed = reverse(10, 10);

        assertEquals(mirrored(400000), MediaHost.times(MediaHost.muxed(reversed, "video/")));
    }

    /** The host's encoder takes byte buffers only, so the effects are sized from the buffer path's reader. */
    @Test
    @Config(shadows = DefaultFalconTest.ShadowAudioOutput.class)
    public void aClipWithFilterEffectsIsReversedWhenTheEncoderHasNoInputSurface() throws Exception {
        EffectConfig soul = new EffectConfig();
        soul.type = EffectType.soul;
        soul.endTime = -1;
        EffectConfig2 effects = new EffectConfig2();
        effects.add(soul);

        // The effect list must not change the timing: the expectation matches the test without
        // effects.
        String reversed = reverse(10, 10, effects);

        assertEquals(mirrored(400000), MediaHost.times(MediaHost.muxed(reversed, "video/")));
    }
}
