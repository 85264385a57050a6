/*
 * Checks that VideoMetadata takes rotation, duration and bitrate from MediaMetadataRetriever. The
 * values come from ShadowMediaMetadataRetriever, registered under the path. It is built with false
 * as the second argument, and the test then expects a frame rate of 0.
 */
package com.garbeto.media.shortvideo.metadata;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VideoMetadataTest {

    @Test
    public void readsRotationDurationAndBitrateWithoutTheFrameRatePass() {
        // The path is never opened; it only keys the shadow's metadata.
        String path = "/sdcard/portrait.mp4";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "270");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "4000000");

        // Constructed only after all three keys are registered.
        VideoMetadata metadata = new VideoMetadata(path, false);

        assertEquals(270, metadata.getRotation());
        assertEquals(12345L, metadata.getDuration());
        assertEquals(4000000, metadata.getBitrate());
        // Values the file does not carry, and the frame rate when not asked for, are 0.
        assertEquals(0, metadata.getWidth());
        assertEquals(0, metadata.getFrameRate());
    }
}
