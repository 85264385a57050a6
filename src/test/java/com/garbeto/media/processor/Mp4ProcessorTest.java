/*
 * Feeds encoded 4-byte samples to Mp4Processor through its IProcessor interface and reads back
 * what the shadow muxer received. Each sample's int payload serves as its frame index, so order
 * can be checked per track. A video sample arrives before either format is known, and audio and
 * video times overlap. The test checks that all samples still reach the muxer in order and that
 * the first samples' time of 0 comes out as 9643 us.
 */
package com.garbeto.media.processor;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.MediaHost;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Muxer.class)
public class Mp4ProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each sample is a 4-byte big-endian int with offset 0, size 4 and no flags, and the int
     * doubles as the sample's index in the muxed output.
     */
    private static void send(IProcessor processor, boolean video, int value, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 4, ptsUs, 0);
        ByteBuffer buffer = ByteBuffer.allocate(4).putInt(value);
        if (video) {
            processor.onVideoData(buffer, info);
        } else {
            processor.onAudioData(buffer, info);
        }
    }

    @Test
    public void encodedSamplesReachTheMuxerInterleavedOnRisingClocks() throws Exception {
        String output = folder.getRoot() + "/record.mp4";
        Mp4Processor processor = new Mp4Processor();
        processor.setFilePath(output);
        IProcessor sink = processor;

        sink.start();
        // Sent before any format change, yet it is still muxed as the first video sample.
        send(sink, true, 1, 0);
        sink.onVideoFormatChange(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16));
        sink.onAudioFormatChange(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        // Audio starts at 0 like the first video sample, so both tracks share a start time.
        send(sink, false, 101, 0);
        send(sink, false, 102, 23000);
        send(sink, true, 2, 33000);
        send(sink, false, 103, 46000);
        send(sink, true, 3, 66000);
        sink.stop();

        // Video waits for the first audio, audio goes out ahead of each video sample, and each
        // track's times rise by at least 9643 us.
        assertEquals(Arrays.asList(1, 2, 3), MediaHost.frameIndexes(MediaHost.muxed(output, "video/")));
        // Both first samples at 0 come out as 9643, and later samples keep their times.
        assertEquals(Arrays.asList(9643L, 33000L, 66000L), MediaHost.times(MediaHost.muxed(output, "video/")));
        assertEquals(Arrays.asList(101, 102, 103), MediaHost.frameIndexes(MediaHost.muxed(output, "audio/")));
        assertEquals(Arrays.asList(9643L, 23000L, 46000L), MediaHost.times(MediaHost.muxed(output, "audio/")));
    }
}
