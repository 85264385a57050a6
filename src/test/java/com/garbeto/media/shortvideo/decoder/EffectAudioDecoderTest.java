package com.garbeto.media.shortvideo.decoder;

import static com.garbeto.media.ShadowPcmExtractor.addPcmFile;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertFalse;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.codec.CodecFactory;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmExtractor.class)
public class EffectAudioDecoderTest {

    /**
     * The template player pauses the decoder from its own callback once the music passes the
     * template's end, and a stop can come at that moment.
     */
    @Test
    public void aStopWhileTheCallbackPausesTheDecoderEnds() throws Exception {
        passThroughAac();
        MediaExtractor extractor = MediaUtil.createExtractor(addPcmFile("tail", 44100, 1, pcm(44100, 1, i -> 0)));
        int track = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        EffectAudioDecoder decoder = new EffectAudioDecoder(extractor,
                CodecFactory.createDecoderWithSurface(extractor.getTrackFormat(track), null));
        CountDownLatch decoding = new CountDownLatch(1);
        decoder.setCallback(new EffectAudioDecoder.DecoderCallback() {
            @Override
            public void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                decoding.countDown();
                try {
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
        Thread stopper = new Thread(decoder::stop);
        stopper.start();
        stopper.join(5000);
        assertFalse(stopper.isAlive());
    }
}
