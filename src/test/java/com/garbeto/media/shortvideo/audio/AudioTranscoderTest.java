/*
 * Exercises AudioTranscoder, which writes a file's audio track out as an AAC stream. One test
 * reads the written file header by header, checking each ADTS frame's fixed fields and joining the
 * payloads; the pass-through codec leaves those payloads equal to the source PCM. The other two
 * tests cover failures. An output path that cannot be created shows up through onInterrupted after
 * a successful prepare. A file with only a video track is refused by prepare with ERROR_NO_TRACK,
 * and start then creates nothing.
 */
package com.garbeto.media.shortvideo.audio;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import com.garbeto.media.ShadowPcmExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class AudioTranscoderTest {

    @Test
    public void writesTheAudioTrackAsAnAdtsStream() throws Exception {
        passThroughAac();
        // 11025 stereo frames at 44100 Hz, 250 ms, with values cycling below 3000.
        byte[] pcm = pcm(11025, 2, i -> i % 3000);
        File out = File.createTempFile("song", ".aac");
        AudioTranscoder transcoder = new AudioTranscoder(addPcmFile("song", 44100, 2, pcm), out.getPath());
        AtomicBoolean finished = new AtomicBoolean();
        transcoder.setListener(new AudioTranscoder.AudioTranscodeListener() {
            @Override
            public void onInterrupted() {
            }

            @Override
            public void onFinished() {
                finished.set(true);
            }
        });

        assertEquals(AudioTranscoder.NO_ERROR, transcoder.prepare());
        transcoder.start();
        // Blocks until onFinished has set the flag.
        waitFor(finished::get);

        // The pass-through encoder leaves each frame's payload as the PCM it was given.
        byte[] adts = Files.readAllBytes(out.toPath());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int i = 0; i < adts.length; ) {
            // Twelve sync bits, then MPEG-4, layer 0 and protection absent, so each header is
            // seven bytes with no CRC.
            assertEquals(0xFFF1, ((adts[i] & 0xFF) << 8) | (adts[i + 1] & 0xFF));
            // The four-bit sampling frequency index; index 4 is 44100 Hz.
            assertEquals(4, (adts[i + 2] >> 2) & 0xF);
            // The channel configuration spans the last bit of byte 2 and the top two bits of byte
            // 3; 2 means stereo.
            assertEquals(2, ((adts[i + 2] & 1) << 2) | ((adts[i + 3] & 0xFF) >> 6));
            // The 13-bit frame length includes the header, so the payload is length - 7 bytes and
            // the next header starts length bytes on.
            int length = ((adts[i + 3] & 3) << 11) | ((adts[i + 4] & 0xFF) << 3) | ((adts[i + 5] & 0xFF) >> 5);
            payload.write(adts, i + 7, length - 7);
            i += length;
        }
        // The joined payloads must match the input byte for byte, so no PCM is lost or repeated
        // across frames.
        assertArrayEquals(pcm, payload.toByteArray());
    }

    @Test
    public void reportsAnOutputThatCannotBeOpenedAsInterrupted() throws Exception {
        passThroughAac();
        // The parent is a file, so the output cannot be created.
        File out = new File(File.createTempFile("song", ".aac").getPath(), "song.aac");
        AudioTranscoder transcoder = new AudioTranscoder(addPcmFile("song", 44100, 2, pcm(4410, 2, i -> 1000)), out.getPath());
        AtomicBoolean interrupted = new AtomicBoolean();
        transcoder.setListener(new AudioTranscoder.AudioTranscodeListener() {
            @Override
            public void onInterrupted() {
                interrupted.set(true);
            }

            @Override
            public void onFinished() {
            }
        });

        // Opening the output is not part of prepare, which still succeeds here.
        assertEquals(AudioTranscoder.NO_ERROR, transcoder.prepare());
        transcoder.start();
        waitFor(interrupted::get);
    }

    @Test
    public void refusesAFileWithoutAudio() throws Exception {
        File video = File.createTempFile("silent", ".mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), new byte[0]);
        File out = new File(video.getPath() + ".aac");
        AudioTranscoder transcoder = new AudioTranscoder(video.getPath(), out.getPath());

        // The only track is AVC video, so no audio track is found.
        assertEquals(AudioTranscoder.ERROR_NO_TRACK, transcoder.prepare());
        // Calling start after a failed prepare must not create the output file.
        transcoder.start();
        assertFalse(out.exists());
    }
}
