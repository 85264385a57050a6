/*
 * Runs VideoTransformer on clips built in a temporary folder and reads back the presentation times
 * the muxer received. A TimeRemapper case checks every output time against the remapper's own
 * mapping and against the stretch of its chunk. A SpeedSegment case spells out how a window is
 * replayed faster and the rest shifted. A file with no video track yields no video samples and
 * passes its audio bytes through unchanged.
 */
package com.garbeto.media.shortvideo.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.facade.processor.TimeRemapper;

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
public class VideoTransformerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Set by onFinished and polled by transform; JUnit creates a new instance for each test, so it
    // starts false each time.
    private boolean finished;

    /** Runs the transformer and gives the muxed video times. */
    private List<Long> transform(VideoTransformer transformer) throws Exception {
        transformer.setListener(new VideoTransformer.TransformListener() {
            @Override public void onError() { }
            @Override public void onProgress(int progress) { }
            @Override public void onCancelled() { }
            @Override public void onFinished() { finished = true; }
        });
        transformer.start();
        // Blocks until onFinished has run.
        ShadowPcmExtractor.waitFor(() -> finished);
        // The times of the video samples written to out.mp4, in the order they were written.
        return MediaHost.times(MediaHost.muxed(folder.getRoot() + "/out.mp4", "video/"));
    }

    /** A transformer of a 2 s clip at fps, all sync frames. */
    private VideoTransformer transformer(int fps) throws Exception {
        // 2 × fps frames at fps per second, so the clip lasts 2 s whatever the rate.
        String clip = MediaHost.addClip(folder.getRoot(), "clip.mp4", 2 * fps, fps, 1, 16, 16, null);
        return new VideoTransformer(RuntimeEnvironment.getApplication(), clip, folder.getRoot() + "/out.mp4");
    }

    @Test
    public void aTimeRemapperSlowsItsChunkAndSqueezesTheRest() throws Exception {
        TimeRemapper remapper = new TimeRemapper();
        // Start at 400 ms, speed 2, total 1.5 s, all in microseconds.
        remapper.setStart(400000);
        remapper.setSpeed(2);
        remapper.setTotalDuration(1500000);
        VideoTransformer transformer = transformer(25);
        transformer.setTimeMapper(remapper);

        List<Long> times = transform(transformer);

        List<Long> expected = new ArrayList<>();
        // At 25 fps the 50 input frames sit 40 ms apart, from 0 to 1960 ms.
        for (long t = 0; t < 2000000; t += 40000) {
            expected.add(remapper.remap(t));
        }
        // Every frame is kept, and each is moved exactly as remap says.
        assertEquals(expected, times);
        // The 100 ms chunk from 400 ms plays at half speed: its frames are 80 ms apart.
        assertEquals(80000, times.get(11) - times.get(10));
    }

    @Test
    public void aFileWithoutVideoHasItsSoundCopied() throws Exception {
        byte[] pcm = ShadowPcmExtractor.pcm(8192, 2, i -> i);
        String song = MediaHost.addAudio(folder.getRoot(), "song.m4a", pcm);

        List<Long> times = transform(new VideoTransformer(RuntimeEnvironment.getApplication(), song, folder.getRoot() + "/out.mp4"));

        // No video samples reach the muxer at all.
        assertEquals(0, times.size());
        // All 8192 stereo frames come through byte for byte.
        assertArrayEquals(pcm, MediaHost.data(MediaHost.muxed(folder.getRoot() + "/out.mp4", "audio/")));
    }

    @Test
    public void aSpeedSegmentRepeatsItsWindowFasterEachTime() throws Exception {
        SpeedSegment segment = new SpeedSegment();
        segment.setStartTime(300000);
        // At 20 fps frames are 50 ms apart: 40 frames from 0 to 1950 ms.
        VideoTransformer transformer = transformer(20);
        transformer.setClipEffect(segment);

        List<Long> times = transform(transformer);

        // 0-550 ms as they are, the 300-600 ms window again at 1.5x and 2x the spacing (the frame
        // at its end starts each repeat), then the rest shifted by the repeats, until the output
        // passes the clip's 2 s.
        List<Long> expected = new ArrayList<>();
        // 12 frames, 0 to 550 ms, unchanged.
        for (long t = 0; t < 600000; t += 50000) {
            expected.add(t);
        }
        for (long t = 300000; t < 600000; t += 50000) {
            // The first repeat, at 1.5 times the spacing: 600 to 975 ms in 75 ms steps, a 450 ms
            // span.
            expected.add(600000 + (t - 300000) * 3 / 2);
        }
        for (long t = 300000; t < 600000; t += 50000) {
            // The second repeat, at twice the spacing: it starts at 1050 ms, where the first
            // repeat's 450 ms ends, and runs to 1550 ms in 100 ms steps.
            expected.add(1050000 + (t - 300000) * 2);
        }
        for (long t = 600000; t <= 1000000; t += 50000) {
            // The frames from 600 to 1000 ms land 1050 ms later, at 1650 to 2050 ms; 1650 ms
            // closes the second repeat's 600 ms span, and 2050 ms is the first time past 2 s.
            expected.add(1050000 + t);
        }
        // 33 times in all; no input frame after 1000 ms is written.
        assertEquals(expected, times);
    }
}
