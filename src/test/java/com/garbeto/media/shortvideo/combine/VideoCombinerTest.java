/*
 * Joins clips with VideoCombiner and inspects what the muxer received. The combine helper passes
 * the paths and the output, requires NO_ERROR from prepare, then waits for the listener, which
 * records the error flag and the duration as one string. The cases cover two clips laid end to end
 * with their video and audio times shifted, a 4K track whose frames exceed half a megabyte, and a
 * single input copied byte for byte.
 */
package com.garbeto.media.shortvideo.combine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Extractor.class, MediaHost.Codec.class, MediaHost.Muxer.class})
public class VideoCombinerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Null until the listener fires; then it holds the error flag and the duration joined by a
    // space, e.g. "false 520".
    private String finish;

    private void combine(List<String> clips, String output) throws Exception {
        VideoCombiner combiner = new VideoCombiner();
        combiner.setInputPaths(clips);
        combiner.setOutputPath(output);
        combiner.setListener((error, duration) -> finish = error + " " + duration);
        assertEquals(VideoCombiner.NO_ERROR, combiner.prepare());
        combiner.combine();
        // Blocks until the listener has reported.
        ShadowPcmExtractor.waitFor(() -> finish != null);
    }

    @Test
    public void twoClipsAreJoinedOneAfterTheOther() throws Exception {
        // 2048 stereo frames of constant 500, used as each clip's sound.
        byte[] sound = ShadowPcmExtractor.pcm(2048, 2, i -> 500);
        // 10 frames at 25 fps, 40 ms apart, the last at 360 ms.
        String first = MediaHost.addClip(folder.getRoot(), "a.mp4", 10, 25, 1, 16, 16, sound);
        String second = MediaHost.addClip(folder.getRoot(), "b.mp4", 5, 25, 1, 16, 16, sound);
        String output = folder.getRoot() + "/joined.mp4";

        combine(Arrays.asList(first, second), output);

        // The second clip starts after the first one's last frame (360 ms), at least 9643 us on.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4),
                MediaHost.frameIndexes(MediaHost.muxed(output, "video/")));
        // Later frames of the second clip keep a 360000 us shift, so its frame at 40000 lands at
        // 400000; only its first frame is pushed up to 369643.
        assertEquals(Arrays.asList(0L, 40000L, 80000L, 120000L, 160000L, 200000L, 240000L, 280000L, 320000L,
                360000L, 369643L, 400000L, 440000L, 480000L, 520000L), MediaHost.times(MediaHost.muxed(output, "video/")));
        // Each clip gives two audio samples 23219 us apart; the second clip's pair is shifted by
        // 360000 us, and its first sample is raised to 369643 like the video.
        assertEquals(Arrays.asList(0L, 23219L, 369643L, 383219L), MediaHost.times(MediaHost.muxed(output, "audio/")));
        // No error, and 520 ms, the time of the last video frame.
        assertEquals("false 520", finish);
    }

    @Test
    public void framesLargerThanHalfAMegabyteAreJoined() throws Exception {
        String first = MediaHost.addClip(folder.getRoot(), "a.mp4", 2, 25, 1, 16, 16, ShadowPcmExtractor.pcm(2048, 2, i -> 500));
        File big = folder.newFile("4k.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Frames of up to 600 KiB, above half a megabyte.
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 600 * 1024);
        // 1228800 bytes, twice the maximum input size.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(big.getPath()), video, new byte[2 * 600 * 1024]);
        String output = folder.getRoot() + "/joined.mp4";

        combine(Arrays.asList(first, big.getPath()), output);

        List<MediaHost.Sample> frames = MediaHost.muxed(output, "video/");
        // Two frames from the first clip and two from the 4K track.
        assertEquals(4, frames.size());
        // The last frame arrives at its full 614400 bytes.
        assertEquals(600 * 1024, frames.get(3).data.length);
    }

    @Test
    public void aSingleClipIsCopied() throws Exception {
        File clip = folder.newFile("only.mp4");
        // Three arbitrary bytes, not a real MP4.
        Files.write(clip.toPath(), new byte[] {7, 8, 9});
        String output = folder.getRoot() + "/copy.mp4";
        // Registers 1234 for the output path, and the listener reports it as the duration.
        MediaHost.addMetadata(output, 16, 16, 1234);

        combine(Arrays.asList(clip.getPath()), output);

        // The single input is copied unchanged.
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(new File(output).toPath()));
        assertEquals("false 1234", finish);
    }
}
