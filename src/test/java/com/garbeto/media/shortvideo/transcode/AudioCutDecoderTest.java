/*
 * Tests AudioCutDecoder cutting two time ranges from one stereo 44100 Hz file. The listener
 * records the timestamp of each non-empty buffer and sets a flag on finish, which waitFor polls.
 * The expected list shows the second range's output stamped where the first range's next sample
 * would have been, not at 500000.
 */
package com.garbeto.media.shortvideo.transcode;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class AudioCutDecoderTest {
    private final List<Long> times = new ArrayList<>();
    /**
     * Volatile, because the decoder's thread writes it while waitFor polls it from the test
     * thread.
     */
    private volatile boolean finished;

    @Test
    public void aSecondSegmentGoesOnWhereTheFirstEnded() throws Exception {
        ShadowPcmExtractor.passThroughAac();
        MediaExtractor extractor = MediaUtil.createExtractor(
                ShadowPcmExtractor.addPcmFile("song", 44100, 2, ShadowPcmExtractor.pcm(44100, 2, i -> 0)));
        MediaFormat format = extractor.getTrackFormat(MediaUtil.getAndSelectAudioTrackIndex(extractor));
        AudioCutDecoder decoder = new AudioCutDecoder(CodecFactory.createDecoderWithSurface(format, null), extractor);
        // The ranges are 0 to 200 ms and 500 to 600 ms.
        decoder.cutSegments(new ArrayList<>(Arrays.asList(new CutRange(0, 200000), new CutRange(500000, 600000))));
        decoder.setListener(new DecodeListener() {
            @Override public void onAudioDecode(ByteBuffer b, MediaCodec.BufferInfo i) {
                // Empty buffers are skipped, so only buffers carrying data give timestamps.
                if (i.size > 0) {
                    times.add(i.presentationTimeUs);
                }
            }
            @Override public void onAudioFormatChanged(MediaFormat f) { }
            @Override public void onDecodeFinished(boolean m) { finished = true; }
        });

        decoder.start();
        ShadowPcmExtractor.waitFor(() -> finished);

        // 8192-byte samples of 46439 us: five from 0, then the 500-600 ms part from where the
        // first one's next sample (232199 us) would have been.
        assertEquals(Arrays.asList(0L, 46439L, 92879L, 139319L, 185759L, 232199L, 278638L, 325078L),
                times);
    }
}
