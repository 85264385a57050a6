/*
 * Checks that a VideoDecoder given setPath, attachSurface(null, null), prepare and start returns
 * the frame stamped with the requested time when the seek targets the clip's last frame. It uses
 * DeviceExtractor, so the extractor's advance() fails on the step past that frame.
 */
package com.garbeto.media.shortvideo.decoder;

import static com.garbeto.media.ShadowPcmExtractor.addClip;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EffectAudioDecoderTest.DeviceExtractor.class)
public class VideoDecoderTest {

    @Test
    public void aSeekToTheLastFrameShowsIt() throws Exception {
        String clip = addClip("last", 320, 240, 20, 10, 8000, pcm(4000, 1, i -> 0));
        VideoDecoder decoder = new VideoDecoder();
        decoder.setPath(clip);
        decoder.attachSurface(null, null);
        // prepare() must report true before start(); a false return fails here, before any seek.
        assertTrue(decoder.prepare());
        decoder.start();
        decoder.requestSeek(450000);
        // The returned frame's ptsUs must equal the seek target exactly, not the nearest earlier
        // frame.
        assertEquals(450000, decoder.getFrame(true).ptsUs);
    }
}
