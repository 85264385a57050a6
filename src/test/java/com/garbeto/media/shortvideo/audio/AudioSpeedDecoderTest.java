/*
 * Checks that AudioSpeedDecoder hands every decoded byte of a short mono track to its listener,
 * the final sample included, before it reports the end. The test builds a PCM-backed file, selects
 * its audio track and wraps a decoder made for that track's format. It then sums the sizes that
 * onAudioDecode reports until onDecodeFinished releases a latch. Because the AAC codec is set to
 * pass data through, the total must equal the input length exactly.
 */
package com.garbeto.media.shortvideo.audio;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.shortvideo.decoder.EffectAudioDecoderTest;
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
public class AudioSpeedDecoderTest {

    @Test
    public void theTracksLastSampleIsDecoded() throws Exception {
        passThroughAac();
        // 4410 mono frames whose values count up from zero: 100 ms at 44100 Hz, 8820 bytes.
        byte[] pcm = pcm(4410, 1, i -> i);
        MediaExtractor extractor = MediaUtil.createExtractor(addPcmFile("last", 44100, 1, pcm));
        int track = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        AudioSpeedDecoder decoder = new AudioSpeedDecoder(extractor,
                CodecFactory.createDecoderWithSurface(extractor.getTrackFormat(track), null));
        AtomicInteger decoded = new AtomicInteger();
        CountDownLatch finished = new CountDownLatch(1);
        decoder.setListener(new DecodeListener() {
            @Override
            public void onAudioDecode(ByteBuffer b, MediaCodec.BufferInfo i) {
                // Only sizes are summed; the content itself is not compared.
                decoded.addAndGet(i.size);
            }

            @Override
            public void onAudioFormatChanged(MediaFormat f) {
            }

            @Override
            public void onDecodeFinished(boolean m) {
                finished.countDown();
            }
        });
        decoder.start();
        // Fails if decoding has not finished within five seconds.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        decoder.stop();
        // A single dropped trailing sample would leave the sum short of pcm.length.
        assertEquals(pcm.length, decoded.get());
    }
}
