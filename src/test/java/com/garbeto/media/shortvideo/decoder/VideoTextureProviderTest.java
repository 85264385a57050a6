/*
 * Runs the same last-frame seek as the VideoDecoder test against VideoTextureProvider, again with
 * DeviceExtractor so advance() fails on the step past the final sample.
 */
package com.garbeto.media.shortvideo.decoder;

import static com.garbeto.media.ShadowPcmExtractor.addClip;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EffectAudioDecoderTest.DeviceExtractor.class)
public class VideoTextureProviderTest {

    @Test
    public void aSeekToTheLastFrameShowsIt() throws Exception {
        String clip = addClip("last", 320, 240, 20, 10, 8000, pcm(4000, 1, i -> 0));
        // The output Surface is wrapped around a SurfaceTexture with name 1 and passed to the
        // constructor, while attachSurface below still gets nulls.
        VideoTextureProvider provider = new VideoTextureProvider(new Surface(new SurfaceTexture(1)));
        provider.setPath(clip);
        provider.attachSurface(null, null);
        assertTrue(provider.prepare());
        provider.start();
        provider.requestSeek(450000);
        // Here getFrame is called with false, and ptsUs must still be exactly 450000.
        assertEquals(450000, provider.getFrame(false).ptsUs);
    }
}
