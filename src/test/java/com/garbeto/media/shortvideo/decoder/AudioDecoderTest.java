/*
 * Checks that AudioDecoder hands every decoded byte of a 100 ms mono track to its listener, the
 * last sample included, before onDecodeFinished. The extractor is backed by generated PCM and the
 * AAC codec passes data through. The sizes reported by onOutputBuffer must therefore add up to the
 * input length.
 */
package com.garbeto.media.shortvideo.decoder;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EffectAudioDecoderTest.DeviceExtractor.class)
public class AudioDecoderTest {

    @Test
    public void theTracksLastSampleIsDecoded() throws Exception {
        passThroughAac();
        // 4410 mono frames counting up from zero, 8820 bytes.
        byte[] pcm = pcm(4410, 1, i -> i);
        MediaExtractor extractor = MediaUtil.createExtractor(addPcmFile("last", 44100, 1, pcm));
        int track = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        AudioDecoder decoder = new AudioDecoder(extractor,
                CodecFactory.createDecoderWithSurface(extractor.getTrackFormat(track), null));
        AtomicInteger decoded = new AtomicInteger();
        CountDownLatch finished = new CountDownLatch(1);
        decoder.setListener(new AudioDecoder.DecodeListener() {
            @Override
            public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // Only sizes are summed; the content itself is not compared.
                decoded.addAndGet(info.size);
            }

            // Releases the latch the test thread waits on.
            @Override public void onDecodeFinished(boolean singleTrack) { finished.countDown(); }
            @Override public void onOutputFormatChanged(MediaFormat format) { }
        });
        decoder.start();
        // Fails if the end has not been reported within five seconds.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        decoder.stop();
        // A dropped last sample would leave the sum short of pcm.length.
        assertEquals(pcm.length, decoded.get());
    }
}
