/*
 * Robolectric tests that run EffectAudioDecoder over a PCM file registered with
 * ShadowPcmExtractor, with passThroughAac() called first in each test. DeviceExtractor is
 * installed as the MediaExtractor shadow; the other decoder test classes install it too. One test
 * checks that a stop() issued while the decode callback is sleeping and then pausing the decoder
 * still returns. The other sums the decoded buffer sizes and expects exactly the PCM array's
 * length.
 */
package com.garbeto.media.shortvideo.decoder;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.ShadowPcmExtractor;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EffectAudioDecoderTest.DeviceExtractor.class)
public class EffectAudioDecoderTest {

    /** advance() as on a device: false when it moves past the last sample, not one call later. */
    @Implements(MediaExtractor.class)
    public static class DeviceExtractor extends ShadowPcmExtractor {
        @Implementation
        protected boolean advance() {
            // The && short-circuits, so getSampleTime() is read only after a successful step. A
            // step onto the position past the last sample gives a negative sample time, so this
            // call already returns false.
            return super.advance() && getSampleTime() >= 0;
        }
    }

    /**
     * The template player pauses the decoder from its own callback once the music passes the
     * template's end, and a stop can come at that moment.
     */
    @Test
    public void aStopWhileTheCallbackPausesTheDecoderEnds() throws Exception {
        passThroughAac();
        // A silent mono file at 44100 Hz, the same rate and channel arguments the composer test
        // reads back from its output format.
        MediaExtractor extractor = MediaUtil.createExtractor(addPcmFile("tail", 44100, 1, pcm(44100, 1, i -> 0)));
        int track = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        EffectAudioDecoder decoder = new EffectAudioDecoder(extractor,
                CodecFactory.createDecoderWithSurface(extractor.getTrackFormat(track), null));
        // Released on the first decoded buffer, so the stopper thread is started only once the
        // decode thread is inside onBufferDecoded.
        CountDownLatch decoding = new CountDownLatch(1);
        decoder.setCallback(new EffectAudioDecoder.DecoderCallback() {
            @Override
            public void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                decoding.countDown();
                try {
                    // The 200 ms sleep keeps the decode thread inside the callback, so stop()
                    // arrives before the callback's own pause() call.
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                decoder.pause();
            }

            @Override public void onDecodeFinished(boolean success) { }
            @Override public void onFormatChanged(MediaFormat format) { }
        });
        decoder.start();
        decoding.await();
        // stop() runs on its own thread so that a hang shows up as a failed assertion after the 5
        // s join rather than blocking the test run.
        Thread stopper = new Thread(decoder::stop);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }

    @Test
    public void theTracksLastSampleIsDecoded() throws Exception {
        passThroughAac();
        byte[] pcm = pcm(4410, 1, i -> i);
        MediaExtractor extractor = MediaUtil.createExtractor(addPcmFile("last", 44100, 1, pcm));
        int track = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        EffectAudioDecoder decoder = new EffectAudioDecoder(extractor,
                CodecFactory.createDecoderWithSurface(extractor.getTrackFormat(track), null));
        // An AtomicInteger, because the decode thread adds to it while the test thread reads it
        // after the latch.
        AtomicInteger decoded = new AtomicInteger();
        CountDownLatch finished = new CountDownLatch(1);
        decoder.setCallback(new EffectAudioDecoder.DecoderCallback() {
            @Override
            public void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                decoded.addAndGet(info.size);
            }

            @Override public void onDecodeFinished(boolean success) { finished.countDown(); }
            @Override public void onFormatChanged(MediaFormat format) { }
        });
        decoder.start();
        // await returns false after 5 s without onDecodeFinished, which fails the test instead of
        // hanging it.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        decoder.stop();
        // Equal counts mean the sample at which DeviceExtractor's advance() first returns false
        // was still delivered.
        assertEquals(pcm.length, decoded.get());
    }
}
