package com.garbeto.media.shortvideo.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.facade.processor.EmptyMarker;
import com.garbeto.media.facade.processor.SpeedSegment;
import com.garbeto.media.shortvideo.effect.EffectItem;
import com.garbeto.media.soundeffect.compose.DefaultEffectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
public class Mp4TranscoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private boolean finished;

    /**
     * Transcodes clip to out.mp4 as VideoProcessor's transcode sets it up, with music (the clip's
     * track at full volume), a repeat window and sound effects when given; fails if it has not
     * finished in 10 s.
     */
    private String transcode(String clip, EffectItem music, SpeedSegment window, EmptyMarker effects) throws Exception {
        MediaHost.addAvcEncoder();
        ShadowPcmExtractor.passThroughAac();
        String output = folder.getRoot() + "/out.mp4";
        Mp4Transcoder transcoder = new Mp4Transcoder(RuntimeEnvironment.getApplication());
        transcoder.setPaths(clip, output);
        transcoder.setMaxBitrate(6500);
        transcoder.setListener(new Mp4Transcoder.TranscodeListener() {
            @Override public void onProgress(int progress) { }
            @Override public void onInterrupted() { }
            @Override public void onFinished() { finished = true; }
        });
        transcoder.setOutputSize(720, 1280);
        transcoder.setMusic(music);
        transcoder.setSpeed(1);
        transcoder.setClipSource(window);
        transcoder.setMusicSource(effects);
        assertEquals(10000, transcoder.prepare());
        transcoder.start();
        ShadowPcmExtractor.waitFor(() -> finished);
        return output;
    }

    /** One second of music at 4000, mixed at a quarter. */
    private EffectItem music() throws Exception {
        EffectItem music = new EffectItem();
        music.path = MediaHost.addAudio(folder.getRoot(), "music.mp3", ShadowPcmExtractor.pcm(44100, 2, i -> 4000));
        music.endTime = 1000;
        music.speed = 0.25f;
        return music;
    }

    @Test
    public void backgroundMusicIsMixedUnderTheTrack() throws Exception {
        String clip = MediaHost.addClip(folder.getRoot(), "clip.mp4", 10, 25, 5, 16, 16,
                ShadowPcmExtractor.pcm(17640, 2, i -> 1000));

        String output = transcode(clip, music(), null, null);

        // Each frame is re-encoded at its time; the audio is the track plus a quarter of the music.
        List<Long> frames = new ArrayList<>();
        for (long t = 0; t < 400000; t += 40000) {
            frames.add(t);
        }
        assertEquals(frames, MediaHost.times(MediaHost.muxed(output, "video/")));
        byte[] audio = MediaHost.data(MediaHost.muxed(output, "audio/"));
        ShadowPcmExtractor.assertEverySample(2000, ShadowPcmExtractor.samples(audio));
        assertEquals(17640 * 4, audio.length, 4096);
    }

    @Test
    public void aTrackShorterThanTheVideoLoopsUnderTheMusicToTheEnd() throws Exception {
        // 1 s of video over 93 ms of sound: the composer loops the track to fill the second.
        String clip = MediaHost.addClip(folder.getRoot(), "clip.mp4", 25, 25, 5, 16, 16,
                ShadowPcmExtractor.pcm(4096, 2, i -> 1000));

        byte[] audio = MediaHost.data(MediaHost.muxed(transcode(clip, music(), null, null), "audio/"));

        // Sound over the whole second, rounded up to the last 4096-byte sample.
        ShadowPcmExtractor.assertEverySample(2000, ShadowPcmExtractor.samples(audio));
        assertEquals(44100 * 4, audio.length, 4096);
    }

    @Test
    public void soundEffectsWithoutTracksLeaveTheTrackAsItIs() throws Exception {
        String clip = MediaHost.addClip(folder.getRoot(), "clip.mp4", 10, 25, 5, 16, 16,
                ShadowPcmExtractor.pcm(17640, 2, i -> 1000));

        byte[] audio = MediaHost.data(MediaHost.muxed(transcode(clip, null, null, new DefaultEffectContainer()), "audio/"));

        // No music to mix and no effect to compose: the track is copied as it is.
        assertTrue(audio.length > 0);
        ShadowPcmExtractor.assertEverySample(1000, ShadowPcmExtractor.samples(audio));
    }

    @Test
    public void aRepeatWindowOffTheFrameGridIsPlayedAgainAtEachSpeed() throws Exception {
        String clip = MediaHost.addClip(folder.getRoot(), "clip.mp4", 25, 25, 1, 16, 16,
                ShadowPcmExtractor.pcm(44100, 2, i -> 1000));
        SpeedSegment window = new SpeedSegment();
        window.setStartTime(100000);

        List<Long> times = MediaHost.times(MediaHost.muxed(transcode(clip, null, window, null), "video/"));

        // 0-360 ms as they are; the frame at the window's end (400 ms) is dropped and the 100-400 ms
        // window plays again from its first frame (120 ms) at 1.5x, then at 2x the spacing, until
        // the output passes the clip's 1 s.
        List<Long> expected = new ArrayList<>();
        for (long t = 0; t < 400000; t += 40000) {
            expected.add(t);
        }
        for (long t = 120000; t < 400000; t += 40000) {
            expected.add(400000 + (t - 100000) * 3 / 2);
        }
        for (long t = 120000; t <= 200000; t += 40000) {
            expected.add(850000 + (t - 100000) * 2);
        }
        assertEquals(expected, times);
    }

    @Test
    public void aClipWithoutSoundIsReadFromACopyWithASilentTrack() throws Exception {
        ShadowPcmExtractor.passThroughAac();
        String clip = MediaHost.addClip(folder.getRoot(), "silent.mp4", 10, 25, 5, 16, 16, null);

        new Mp4Transcoder(RuntimeEnvironment.getApplication()).setPaths(clip, folder.getRoot() + "/out.mp4");

        // The caller's file is left as it was; the copy has its frames and 400 ms of silence, in
        // 1024-frame (23219 us) AAC frames.
        assertEquals(0, new File(clip).length());
        assertTrue(new File(clip + ".mp4").length() > 0);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), MediaHost.frameIndexes(MediaHost.muxed(clip + ".mp4", "video/")));
        List<MediaHost.Sample> silence = MediaHost.muxed(clip + ".mp4", "audio/");
        assertEquals(18, silence.size());
        assertEquals(17 * 23219L, silence.get(17).ptsUs);
        assertArrayEquals(new byte[4096], silence.get(17).data);
    }
}
