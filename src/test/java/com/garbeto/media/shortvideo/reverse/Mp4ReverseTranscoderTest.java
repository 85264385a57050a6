package com.garbeto.media.shortvideo.reverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;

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

    private boolean finished;

    @Test
    public void framesAreEncodedNewestFirstOnTheMirroredClock() throws Exception {
        MediaHost.addAvcEncoder();
        ShadowPcmExtractor.passThroughAac();
        // 1.6 s at 25 fps with a sync frame every 0.4 s: decoded in two passes, 0.8-1.6 s first.
        String clip = MediaHost.addClip(folder.getRoot(), "clip.mp4", 40, 25, 10, 16, 16,
                ShadowPcmExtractor.pcm(70560, 2, i -> 1000));

        Mp4ReverseTranscoder reverser = new Mp4ReverseTranscoder(RuntimeEnvironment.getApplication());
        String reversed = folder.getRoot() + "/reversed.mp4";
        reverser.setPath(clip, reversed);
        reverser.setListener(new Mp4ReverseTranscoder.OnTranscodeListener() {
            @Override public void onProgress(int progress) { }
            @Override public void onFinished() { finished = true; }
            @Override public void onInterrupted() { }
            @Override public void onError() { }
        });
        assertEquals(Mp4ReverseTranscoder.NO_ERROR, reverser.prepare());
        reverser.start();
        ShadowPcmExtractor.waitFor(() -> finished);

        // Frame t is stamped 1.6 s - t: the last frame (1.56 s) comes first at 40 ms, and each frame
        // once, 40 ms apart, up to frame 0 at 1.6 s.
        List<Long> expected = new ArrayList<>();
        for (long t = 40000; t <= 1600000; t += 40000) {
            expected.add(t);
        }
        assertEquals(expected, MediaHost.times(MediaHost.muxed(reversed, "video/")));
        assertTrue(MediaHost.muxed(reversed, "audio/").size() > 0);
    }
}
