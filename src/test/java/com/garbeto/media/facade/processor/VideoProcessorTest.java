/*
 * Runs VideoProcessor end to end under Robolectric, with shadows standing in for the extractor,
 * codec, muxer and audio output. A template folder holding config.json and falcon.json is composed
 * into an MP4, and the test checks which listener events fire and what the muxer received. In
 * every case where the processor finishes, the output ends with a "uuid" box carrying the
 * MetaDataBuilder text. Composing tests poll until two events arrive. The failing test and the
 * pass-through test check events straight after start returns, so those paths report before start
 * finishes.
 */
package com.garbeto.media.facade.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elverix.falcon2.DefaultFalconTest;
import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.facade.MetaDataBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Extractor.class, MediaHost.Codec.class, MediaHost.Muxer.class,
        DefaultFalconTest.ShadowAudioOutput.class})
public class VideoProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Synchronized because the composing tests read it inside waitFor while callbacks are still
    // arriving.
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    // Records only the events the tests compare, and ignores progress.
    private final VideoProcessor.ProcessListener listener = new VideoProcessor.ProcessListener() {
        @Override public void onSuccess() { events.add("success"); }
        @Override public void onProgress2(int progress) { }
        @Override public void onOutputReady(String output) { events.add("ready " + output); }
        @Override public void onFailure() { events.add("failure"); }
        @Override public void onCancel() { events.add("cancel"); }
    };

    /** Driven as the app's export drives it. */
    private void compose(File template, String output) {
        VideoProcessor processor = new VideoProcessor(RuntimeEnvironment.getApplication());
        processor.setCallback(listener);
        // Only the first test creates watermark/falcon.json, so the others compose with this path
        // pointing at nothing.
        processor.setSubtitlePath(folder.getRoot() + "/watermark/falcon.json");
        // The template folder is passed with a trailing separator.
        processor.setInputPath(template.getPath() + File.separator);
        processor.setOutputPath(output);
        // Without this flag the processor takes the path the last test checks, which appends
        // metadata to the input.
        processor.setUseComposer(true);
        processor.start();
    }

    /** A template folder of 32x48 and 1000 ms with no pictures, its settings ending with more. */
    private File template(String more) throws IOException {
        // newFolder fails if the folder exists, so each test can call this at most once.
        File template = folder.newFolder("template");
        // The text of more is spliced in after a comma, so it must hold at least one JSON member
        // or the file is invalid.
        Files.write(new File(template, "config.json").toPath(), ("{\"settings\": {\"duration\": 1000, \"width\": 32,"
                + " \"height\": 48, " + more + "}, \"picture\": []}").getBytes());
        Files.write(new File(template, "falcon.json").toPath(), "{\"name\": \"template\", \"layers\": []}".getBytes());
        return template;
    }

    @Test
    public void aTemplateFolderIsComposedIntoTheOutput() throws Exception {
        MediaHost.addAvcEncoder();
        ShadowPcmExtractor.passThroughAac();
        File template = template("\"fps\": 25, \"backgroundAudio\": \"backgroundAudio.mp3\"");
        // A constant sample value of 1000 lets the test check later that the music passed through
        // unchanged.
        MediaHost.addAudio(template, "backgroundAudio.mp3", ShadowPcmExtractor.pcm(88200, 2, i -> 1000));
        Files.write(new File(folder.newFolder("watermark"), "falcon.json").toPath(),
                "{\"name\": \"watermark\", \"layers\": []}".getBytes());
        String output = folder.getRoot() + "/composed.mp4";

        compose(template, output);
        // Waits for both success and ready.
        ShadowPcmExtractor.waitFor(() -> events.size() == 2);

        assertEquals(Arrays.asList("success", "ready " + output), events);
        // A frame every 40 ms up to the template's 1 s, and its music cut to that second.
        List<Long> frames = MediaHost.times(MediaHost.muxed(output + ".tmp", "video/"));
        // Frames at 0, 40, ..., 1000 ms: 1000 / 40 + 1 = 26, with the last frame at 1000000 us.
        assertEquals(26, frames.size());
        assertEquals(1000000L, (long) frames.get(25));
        // The muxer shadow is queried under the .tmp name, which the muxer wrote before the
        // rename.
        byte[] audio = MediaHost.data(MediaHost.muxed(output + ".tmp", "audio/"));
        ShadowPcmExtractor.assertEverySample(1000, ShadowPcmExtractor.samples(audio));
        // One second of 16-bit stereo at 44100 Hz is 44100 * 4 = 176400 bytes, within 4096.
        assertEquals(44100 * 4, audio.length, 4096);
        // The temporary file became the output, with the metadata after the muxer's bytes.
        assertFalse(new File(output + ".tmp").exists());
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
        String written = new String(Files.readAllBytes(new File(output).toPath()), StandardCharsets.ISO_8859_1);
        // Counting back from the end: the Base64 text, then the 16-byte type, then "uuid" in the 4
        // bytes before it.
        assertEquals("uuid", written.substring(written.length() - MetaDataBuilder.getInstance().toBase64().length() - 20,
                written.length() - MetaDataBuilder.getInstance().toBase64().length() - 16));
    }

    @Test
    public void aTemplateWithoutFpsIsComposedAtTheDefaultRate() throws Exception {
        // The same setup as the first test, but without fps and without the watermark file.
        MediaHost.addAvcEncoder();
        ShadowPcmExtractor.passThroughAac();
        File template = template("\"backgroundAudio\": \"backgroundAudio.mp3\"");
        MediaHost.addAudio(template, "backgroundAudio.mp3", ShadowPcmExtractor.pcm(88200, 2, i -> 1000));
        String output = folder.getRoot() + "/composed.mp4";

        compose(template, output);
        ShadowPcmExtractor.waitFor(() -> events.size() == 2);

        // 25 fps stays in effect: a frame every 40 ms up to the template's 1 s.
        assertEquals(Arrays.asList("success", "ready " + output), events);
        List<Long> frames = MediaHost.times(MediaHost.muxed(output + ".tmp", "video/"));
        assertEquals(26, frames.size());
        assertEquals(1000000L, (long) frames.get(25));
    }

    @Test
    public void aTemplateWithoutMusicIsComposedWithoutAudio() throws Exception {
        MediaHost.addAvcEncoder();
        // No backgroundAudio and no AAC pass-through are set up.
        File template = template("\"fps\": 25");
        String output = folder.getRoot() + "/composed.mp4";

        compose(template, output);
        ShadowPcmExtractor.waitFor(() -> events.size() == 2);

        assertEquals(Arrays.asList("success", "ready " + output), events);
        assertEquals(26, MediaHost.muxed(output + ".tmp", "video/").size());
        // The muxer got no audio samples at all, not an empty audio track with data.
        assertEquals(0, MediaHost.muxed(output + ".tmp", "audio/").size());
    }

    @Test
    public void aTemplateFolderWithoutConfigFails() throws Exception {
        File template = folder.newFolder("template");
        // falcon.json is present but config.json is not.
        Files.write(new File(template, "falcon.json").toPath(), "{}".getBytes());
        String output = folder.getRoot() + "/composed.mp4";

        compose(template, output);

        // No wait is needed, because failure is reported before start returns and success and
        // ready never come.
        assertEquals(Collections.singletonList("failure"), events);
        // The output is not created on failure.
        assertFalse(new File(output).exists());
    }

    @Test
    public void aFileWithNothingToChangeGetsTheMetadataAppended() throws Exception {
        // Three arbitrary bytes, which are never parsed as MP4 because useComposer is left off.
        File input = folder.newFile("in.mp4");
        Files.write(input.toPath(), new byte[] {1, 2, 3});
        String output = folder.getRoot() + "/out.mp4";
        VideoProcessor processor = new VideoProcessor(RuntimeEnvironment.getApplication());
        processor.setCallback(listener);
        processor.setInputPath(input.getPath());
        processor.setOutputPath(output);

        processor.start();

        // Only ready is reported, with no success, synchronously within start.
        assertEquals(Collections.singletonList("ready " + output), events);
        byte[] metadata = MetaDataBuilder.getInstance().toBase64().getBytes(StandardCharsets.UTF_8);
        byte[] written = Files.readAllBytes(new File(output).toPath());
        // The input, then a box: its size, "uuid", a 16-byte type and the text.
        assertEquals(3 + 24 + metadata.length, written.length);
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(written, 3));
        // ByteBuffer reads big-endian by default, and the size counts the whole box including its
        // header.
        assertEquals(24 + metadata.length, ByteBuffer.wrap(written, 3, 4).getInt());
        assertEquals("uuid", new String(written, 7, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(metadata, Arrays.copyOfRange(written, 27, written.length));
    }
}
