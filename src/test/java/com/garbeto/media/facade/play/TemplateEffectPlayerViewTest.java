/*
 * Tests TemplateEffectPlayerView on template folders built in a temporary folder from config.json,
 * falcon.json and background music registered with ShadowMediaExtractor. Before each test, a
 * listener records every AudioTrack and every sample written to it. While gated, it holds the
 * audio thread on a semaphore, so pause and resume are checked before the music runs far. play
 * sets the template, then provides the surface. The tests cover music, looping, pause, resume and
 * stop, a surface that is ready first, a size change, a surface loss, and an empty folder played
 * silently at the default size.
 */
package com.garbeto.media.facade.play;

import static com.garbeto.media.ShadowPcmExtractor.makeSurfaceAvailable;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.samples;
import static com.garbeto.media.ShadowPcmExtractor.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.view.TextureView;

import com.elverix.falcon2.DefaultFalconTest;
import com.garbeto.media.ShadowPcmExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPcmExtractor.class, DefaultFalconTest.ShadowAudioOutput.class})
public class TemplateEffectPlayerViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What reaches the AudioTrack; while closed, the gate holds the audio thread in its write. */
    private final List<Short> heard = new ArrayList<>();
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final Semaphore gate = new Semaphore(0);
    // Volatile because the audio thread reads it and the test thread clears it.
    private volatile boolean gated = true;

    @Before
    public void listen() {
        passThroughAac();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (heard) {
                // Tracks are kept in the order of their first write, each once.
                if (!tracks.contains(track)) {
                    tracks.add(track);
                }
                for (short sample : samples(data)) {
                    heard.add(sample);
                }
            }
            if (gated) {
                // The semaphore starts with no permits, so each write waits for one until the gate
                // is opened.
                gate.acquireUninterruptibly();
            }
        });
    }

    /** As PreviewView.playTemplate does it, then the TextureView's surface arrives. */
    private TemplateEffectPlayerView play(File template) {
        TemplateEffectPlayerView view = new TemplateEffectPlayerView(RuntimeEnvironment.getApplication());
        view.setMaxWidth(720);
        view.setMaxHeight(1280);
        // The folder path ends in a slash, and true is passed as the second argument.
        view.setDataSource2(template.getPath() + "/", true);
        view.setWatermark(template.getPath() + "/watermark/falcon.json");
        view.setLooping(true);
        view.start3();
        makeSurfaceAvailable(view, 720, 1280);
        return view;
    }

    private int heardCount() {
        synchronized (heard) {
            return heard.size();
        }
    }

    @Test
    public void aTemplatePlaysItsMusicLoopsPausesResumesAndStops() throws Exception {
        File template = folder.newFolder("template");
        // A 300 ms template of 360x640 that names its background audio and maps img_0.png to
        // slot_0.png.
        Files.write(new File(template, "config.json").toPath(), ("{\"settings\": {\"duration\": 300, \"width\": 360,"
                + " \"height\": 640, \"backgroundAudio\": \"backgroundAudio.mp3\"}, \"picture\": [{\"name\": \"img_0.png\","
                + " \"replacename\": \"slot_0.png\"}]}").getBytes());
        Files.write(new File(template, "falcon.json").toPath(), "{\"layers\": [{\"image\": \"img_0.png\"}]}".getBytes());
        MediaFormat music = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // 44100 samples at 44100 Hz is 1 s of ramp, longer than the 300 ms template, so the loop
        // restarts the music before the file ends.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(template + "/backgroundAudio.mp3"), music,
                pcm(44100, 1, i -> i / 10));

        TemplateEffectPlayerView view = play(template);
        // falcon_new.json must exist with the replacement name once play returns.
        assertTrue(new String(Files.readAllBytes(new File(template, "falcon_new.json").toPath())).contains("\"slot_0.png\""));
        assertTrue(view.isPlaying());
        waitFor(() -> heardCount() > 0);
        // The first AudioTrack written to, the music output.
        AudioTrack track = tracks.get(0);

        view.pause2();
        assertTrue(view.isPaused());
        // The track reaches the paused state later, so the test polls for it.
        waitFor(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
        view.resume();
        assertTrue(view.isPlaying());
        waitFor(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);

        // 300 ms of music, then the template starts over from its first sample.
        gated = false;
        // Gating stops, and 1000 permits free any write already waiting, so the music plays on
        // freely.
        gate.release(1000);
        waitFor(() -> {
            synchronized (heard) {
                // 300 ms at 44100 Hz is 13230 samples; a 0 heard past that index means the music
                // started over.
                return heard.lastIndexOf((short) 0) > 13230;
            }
        });
        assertTrue(view.isPlaying());
        synchronized (heard) {
            int restart = heard.lastIndexOf((short) 0);
            // The ramp is 0 for samples 0 to 9, so the last 0 is sample 9 and ten samples later,
            // sample 19, is 1.
            assertEquals(1, heard.get(restart + 10).shortValue());
        }

        view.stop3();
        assertTrue(view.isStopped());
        // stop3 must have stopped the track by the time it returns.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        view.release();
    }

    /** A template set on a view whose surface is already there plays at once, and pauses. */
    @Test
    public void aTemplateSetOnAReadySurfacePlaysAndPauses() throws Exception {
        File template = folder.newFolder("ready");
        TemplateEffectPlayerView view = new TemplateEffectPlayerView(RuntimeEnvironment.getApplication());
        // The surface is ready before any template is set.
        makeSurfaceAvailable(view, 720, 1280);
        view.setDataSource2(template.getPath() + "/", true);
        // Playing right after setDataSource2, without start3.
        assertTrue(view.isPlaying());
        view.pause2();
        assertTrue(view.isPaused());
        view.stop3();
    }

    /** A size change that comes before the posted surface update has run leaves it to run. */
    @Test
    public void aSizeChangeRightAfterTheSurfaceStillStartsPlayback() throws Exception {
        File template = folder.newFolder("resized");
        TemplateEffectPlayerView view = new TemplateEffectPlayerView(RuntimeEnvironment.getApplication());
        view.setDataSource2(template.getPath() + "/", true);
        view.start3();
        TextureView display = (TextureView) view.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(1);
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        // The width and height are swapped before the posted surface update runs.
        display.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 1280, 720);
        waitFor(view::isPlaying);
        view.stop3();
    }

    /** A surface lost while playing (the app sent to the background) and given back plays on. */
    @Test
    public void aSurfaceLostAndGivenBackPlaysAgain() throws Exception {
        File template = folder.newFolder("back");
        TemplateEffectPlayerView view = play(template);
        TextureView display = (TextureView) view.getChildAt(0);
        // Only the listener is told; a new SurfaceTexture is passed as the one destroyed.
        display.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(1));
        makeSurfaceAvailable(view, 720, 1280);
        assertTrue(view.isPlaying());
        Object player = ReflectionHelpers.getField(view, "player");
        // Polls the private mHaveOneFrame flag until a frame has been drawn on the new surface.
        waitFor(() -> ReflectionHelpers.getField(player, "mHaveOneFrame"));
        view.stop3();
    }

    @Test
    public void aFolderWithoutItsFilesPlaysSilentlyAtTheDefaultSize() throws Exception {
        File template = folder.newFolder("empty");
        TemplateEffectPlayerView view = play(template);
        // With no config.json the video size falls back to 540x960.
        assertEquals(540, view.getVideoWidth());
        assertEquals(960, view.getVideoHeight());
        assertTrue(view.isPlaying());
        Object player = ReflectionHelpers.getField(view, "player");
        waitFor(() -> ReflectionHelpers.getField(player, "mHaveOneFrame"));
        // No music file, so no audio, and no AudioTrack is ever written to.
        assertFalse(ReflectionHelpers.getField(player, "hasAudio"));
        view.stop3();
        assertTrue(view.isStopped());
        assertTrue(tracks.isEmpty());
    }
}
