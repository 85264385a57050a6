/*
 * Exercises EffectPlayerView end to end under Robolectric. ShadowPcmExtractor serves fake clips
 * and PCM music, and ShadowAudioTrack listeners record what each audio output receives. Private
 * state is read by reflection: the player, its seekable flag, music player, last frame time and
 * effect pipeline. Each test sets sources, music and effects, then prepare gives the view a
 * surface and waits until the player can seek. The tests cover seeking with two outputs, music
 * restarting at its end time, stopping with a full music queue, surface size change and loss,
 * pacing without audio, and which effect each frame draws. Most tests end with stop2, which must
 * return with the outputs stopped.
 */
package com.garbeto.media.facade.play;

import static com.garbeto.media.ShadowPcmExtractor.addClip;
import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.heardAt;
import static com.garbeto.media.ShadowPcmExtractor.makeSurfaceAvailable;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.samples;
import static com.garbeto.media.ShadowPcmExtractor.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.view.TextureView;

import com.elverix.falcon2.DefaultFalconTest;
import com.elverix.falcon2.Falcon;
import com.elverix.falcon2.base.IClock;
import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.engine.EffectEngine;
import com.garbeto.media.shortvideo.effect.EffectClock;
import com.garbeto.media.shortvideo.effect.EffectConfig;
import com.garbeto.media.shortvideo.effect.EffectConfig2;
import com.garbeto.media.shortvideo.effect.EffectController;
import com.garbeto.media.shortvideo.effect.EffectType;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPcmExtractor.class, DefaultFalconTest.ShadowAudioOutput.class})
public class EffectPlayerViewTest {

    /** Gives the view the clip and its surface, and returns its player once that can seek. */
    private static Object prepare(EffectPlayerView view, String clip) throws InterruptedException {
        // The clip is set before the surface arrives; the player field is read only after
        // makeSurfaceAvailable, so it is the player built for that surface.
        view.setDataSource(clip);
        makeSurfaceAvailable(view, 640, 480);
        Object player = ReflectionHelpers.getField(view, "player");
        // Polls the player's private seekable flag until it is true.
        waitFor(() -> ReflectionHelpers.getField(player, "seekable"));
        return player;
    }

    @Test
    public void aClipWithMusicSeeksPlaysChangesVolumeAndStops() throws Exception {
        passThroughAac();
        String clip = addClip("clip", 320, 240, 25, 25, 44100, pcm(44100, 1, i -> i / 10));
        String music = addPcmFile("music", 22050, 1, pcm(22050, 1, i -> 3000));
        // The first sample each track (by its rate) was given.
        Map<Integer, Short> first = new ConcurrentHashMap<>();
        // The clip's audio runs at 44100 and the music at 22050, so the sample rate tells the two
        // outputs apart.
        Map<Integer, AudioTrack> tracks = new ConcurrentHashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.put(format.getSampleRate(), track);
            // Empty writes are skipped and putIfAbsent keeps only the first, so each entry is the
            // first real sample that output played.
            if (data.length > 0) {
                first.putIfAbsent(format.getSampleRate(), samples(data)[0]);
            }
        });

        EffectPlayerView view = new EffectPlayerView(RuntimeEnvironment.getApplication());
        // Music from 0 to 1000 ms.
        view.setMusic(music, 0, 1000);
        prepare(view, clip);

        view.seekTo(500);
        view.start2();
        // Both outputs must have written before the first samples can be compared.
        waitFor(() -> first.containsKey(44100) && first.containsKey(22050));
        // The clip's audio resumes at 500 ms (sample 22050 of the ramp), the music at its start.
        assertEquals(2205, first.get(44100).shortValue());
        assertEquals(3000, first.get(22050).shortValue());

        view.setVolume(0.25f);
        AudioTrack clipTrack = tracks.get(44100);
        // Reads the volume set on the clip's AudioTrack; 0.25 is exact in binary, so a zero
        // tolerance is enough.
        assertEquals(0.25f, (float) ReflectionHelpers.getField(clipTrack, "mLeftVolume"), 0f);

        view.stop2();
        // These asserts run right after stop2, so stop2 must return only after both tracks are
        // stopped.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, clipTrack.getPlayState());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(22050).getPlayState());
    }

    /** Music with an end time before the file's end starts over from its start time there. */
    @Test
    @Config(shadows = MediaHost.Codec.class)
    public void musicWithAnEndTimeStartsOverThere() throws Exception {
        passThroughAac();
        // 50 frames at 25 per second make a 2 s clip, longer than the 1.5 s listened to, so the
        // clip's own loop cannot restart the music.
        String clip = addClip("clip", 320, 240, 25, 50, 44100, pcm(88200, 1, i -> 0));
        // 2 s of music whose sample at t ms is about 2.2 t: 441 at 200 ms.
        String music = addPcmFile("music", 22050, 1, pcm(44100, 1, i -> i / 10));
        // heardAt collects every sample written to an output at 22050 Hz.
        List<Short> heard = heardAt(22050);

        EffectPlayerView view = new EffectPlayerView(RuntimeEnvironment.getApplication());
        view.setMusic(music, 0, 200);
        prepare(view, clip);
        view.start2();
        waitFor(() -> {
            synchronized (heard) {
                // 33075 samples at 22050 per second is 1.5 s.
                return heard.size() > 33075;
            }
        });
        view.stop2();
        // In 1.5 s, after its first 200 ms, the music's first 45 ms are heard again.
        synchronized (heard) {
            // Sample 4410 is 200 ms in, where an unbroken ramp would already stand at 441; a value
            // under 100 means i / 10 < 100, one of the first 1000 samples, which only a restart
            // can bring back.
            assertTrue(Collections.min(heard.subList(4410, heard.size())) < 100);
        }
    }

    @Test
    public void aClipWithMusicStopsWhileTheMusicQueueIsFull() throws Exception {
        passThroughAac();
        String clip = addClip("clip", 320, 240, 25, 25, 44100, pcm(44100, 1, i -> 0));
        String music = addPcmFile("music", 22050, 1, pcm(22050, 1, i -> 3000));
        // The music output takes no more until its track stops (or 15 s pass), so its queue fills.
        long until = System.currentTimeMillis() + 15000;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Only the 22050 Hz music output is held; the clip's audio keeps flowing, and the loop
            // checks every millisecond.
            while (format.getSampleRate() == 22050 && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED
                    && System.currentTimeMillis() < until) {
                LockSupport.parkNanos(1000000);
            }
        });

        EffectPlayerView view = new EffectPlayerView(RuntimeEnvironment.getApplication());
        view.setMusic(music, 0, 1000);
        Object player = prepare(view, clip);
        view.start2();
        Object musicPlayer = ReflectionHelpers.getField(player, "bgMusicPlayer");
        // The music decoder's thread, reached through two private fields.
        Thread decoder = ReflectionHelpers.getField(ReflectionHelpers.getField(musicPlayer, "decoder"), "decodeThread");
        // The music decoder waits in enqueue on the full queue.
        waitFor(() -> decoder.getState() == Thread.State.WAITING && ((BlockingQueue<?>) ReflectionHelpers.getField(
                ReflectionHelpers.getField(musicPlayer, "pcmPlayer"), "queue")).remainingCapacity() == 0);

        view.stop2();
        // It did not wait for the music output to give up.
        assertTrue(System.currentTimeMillis() < until);
    }

    /** A size change that comes before the posted prepare has run leaves it to run. */
    @Test
    public void aSizeChangeRightAfterTheSurfaceStillPreparesThePlayer() throws Exception {
        passThroughAac();
        String clip = addClip("clip", 320, 240, 25, 25, 44100, pcm(44100, 1, i -> 0));
        EffectPlayerView view = new EffectPlayerView(RuntimeEnvironment.getApplication());
        view.setDataSource(clip);
        TextureView display = (TextureView) view.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(1);
        // Both listener calls run back to back on this thread, so the size change comes before
        // anything the available callback posted has run.
        display.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        display.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 480, 640);
        Object player = ReflectionHelpers.getField(view, "player");
        // The test passes only if the posted prepare still made the player seekable.
        waitFor(() -> ReflectionHelpers.getField(player, "seekable"));
        view.stop2();
    }

    /** Without audio the system clock paces the frames, and the position follows them. */
    @Test
    @Config(shadows = MediaHost.Codec.class)
    public void aClipWithoutAudioIsPacedFromItsStart() throws Exception {
        // The temporary file only supplies a path key for the shadows; nothing is written to it.
        File file = File.createTempFile("silent", ".mp4");
        file.deleteOnExit();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // 4000000 microseconds is 4 s.
        video.setLong(MediaFormat.KEY_DURATION, 4000000L);
        // 100 frames of FRAME_BYTES each, 4 s at 25 per second, and no audio track, so no audio
        // clock exists.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video,
                new byte[100 * ShadowPcmExtractor.FRAME_BYTES]);
        // The shadow AVC decoder copies each input buffer to its output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                ShadowPcmExtractor.FRAME_BYTES, ShadowPcmExtractor.FRAME_BYTES, (in, out) -> out.put(in)));
        // Registers the 320x240 size and 4000 ms length for metadata reads of this path.
        MediaHost.addMetadata(file.getPath(), 320, 240, 4000);

        EffectPlayerView view = new EffectPlayerView(RuntimeEnvironment.getApplication());
        Object player = prepare(view, file.getPath());
        view.start2();
        // Waits until the drawn frames reach 400000 microseconds, that is 0.4 s.
        waitFor(() -> (long) ReflectionHelpers.getField(player, "lastFrameTimeUs") >= 400000);
        long position = view.getCurrentPosition();
        // A 4 s clip, 0.4 s in: its position, not its end.
        assertTrue(position + " ms", position > 0 && position < 2000);
        view.stop2();
    }

    /** A surface lost (the app sent to the background) and given back keeps the music and the effects. */
    @Test
    public void aSurfaceLostAndGivenBackKeepsTheMusicAndEffects() throws Exception {
        passThroughAac();
        String clip = addClip("clip", 320, 240, 25, 25, 44100, pcm(44100, 1, i -> 0));
        String music = addPcmFile("music", 22050, 1, pcm(22050, 1, i -> 3000));
        EffectConfig2 timeline = new EffectConfig2();
        // A soul effect from 200 to 400 ms.
        timeline.add(effect(EffectType.soul, 200, 400));
        EffectPlayerView view = new EffectPlayerView(RuntimeEnvironment.getApplication());
        view.setMusic(music, 0, 1000);
        view.setFilterEffectList(timeline);
        prepare(view, clip);

        TextureView display = (TextureView) view.getChildAt(0);
        // Only the listener is told; a new SurfaceTexture is passed as the one destroyed.
        display.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(1));
        makeSurfaceAvailable(view, 640, 480);
        // Read again after the new surface, so the checks apply to the player in use now.
        Object player = ReflectionHelpers.getField(view, "player");
        waitFor(() -> ReflectionHelpers.getField(player, "seekable"));
        assertNotNull(ReflectionHelpers.getField(player, "bgMusicPlayer"));
        EffectController effects = ReflectionHelpers.getField(player, "effectPipeline");
        // assertSame requires the very timeline object given to setFilterEffectList, not a copy.
        assertSame(timeline, effects.getTimeline());
        view.stop2();
    }

    // Times are in ms; an endTime of -1 is used below for an effect that runs to the clip's end.
    private static EffectConfig effect(EffectType type, long startTime, long endTime) {
        EffectConfig effect = new EffectConfig();
        effect.type = type;
        effect.startTime = startTime;
        effect.endTime = endTime;
        return effect;
    }

    /** The video decoder tells its surface of each frame, so playback draws every frame once. */
    @Test
    @Config(shadows = MediaHost.Codec.class)
    public void aCallersTimelineDrawsEachEffectInItsRange() throws Exception {
        passThroughAac();
        String clip = addClip("clip", 320, 240, 25, 25, 44100, pcm(44100, 1, i -> 0));
        EffectConfig2 timeline = new EffectConfig2();
        timeline.add(effect(EffectType.soul, 200, 400));
        // The expected map gives ghost to every frame from 600 ms to the last, so the -1 end runs
        // to the clip's end.
        timeline.add(effect(EffectType.ghost, 600, -1));

        EffectPlayerView view = new EffectPlayerView(RuntimeEnvironment.getApplication());
        view.setFilterEffectList(timeline);
        Object player = prepare(view, clip);
        // Falcon reads its clock once a draw: the effect drawn, by the time (ms) of the frame drawn.
        Map<Long, String> drawn = new ConcurrentHashMap<>();
        // The EffectEngine inside the pipeline, and its Falcon, are both private and read by
        // reflection.
        EffectEngine engine = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "effectPipeline"), "processor");
        Falcon falcon = ReflectionHelpers.getField(engine, "falcon");
        // time still delegates to EffectClock, so effect timing is unchanged; update only records
        // the frame time and Falcon's current effect.
        engine.setClock(new IClock() {
            @Override public void init() { }
            @Override public void adjust(long time) { }
            @Override public void update() {
                long frameUs = ReflectionHelpers.getField(player, "lastFrameTimeUs");
                // Frame times are 40 ms apart at 25 frames per second.
                drawn.put(frameUs / 1000, falcon.getState().getCurrentEffect());
            }
            @Override public long time() { return EffectClock.getInstance().time(); }
            @Override public void pause() { }
            @Override public void resume() { }
        });
        view.start2();
        // The 1 s clip has 25 frames, so 960 ms, 24 times 40, is its last frame.
        waitFor(() -> drawn.containsKey(960L));

        Map<Long, String> expected = new HashMap<>();
        // Soul covers frames 200, 240, 280, 320 and 360, since 400 is excluded; ghost covers 600
        // to 960; the equality below allows no other frame time in drawn.
        for (long frameMs = 0; frameMs < 1000; frameMs += 40) {
            if (frameMs >= 200 && frameMs < 400) {
                expected.put(frameMs, "soul.json");
            } else if (frameMs >= 600) {
                expected.put(frameMs, "ghost.json");
            }
        }
        assertEquals(expected, drawn);
        view.stop2();
    }
}
