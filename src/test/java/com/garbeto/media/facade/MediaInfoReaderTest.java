/*
 * Checks that MediaInfoReader reports a video's width, height and frame rate from what
 * Robolectric's shadow metadata retriever and extractor hold for a path. It also checks that all
 * three read as zero when the retriever cannot open the file.
 */
package com.garbeto.media.facade;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaInfoReaderTest {

    @Test
    public void readsSizeAndFrameRateOfAVideo() {
        String path = "/sdcard/clip.mp4";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The rotation is 90, yet the asserts below still expect 1280 wide and 720 high, so the
        // reported size is the stored one, not turned.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        // The audio track is added first, so the video is the extractor's second track; the frame
        // rate of 24 must be found on it, not on track 0.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[0]);

        MediaInfoReader reader = new MediaInfoReader(path);

        assertEquals(1280, reader.getWidth());
        assertEquals(720, reader.getHeight());
        assertEquals(24, reader.getFrameRate());
    }

    @Test
    public void aFileThatCannotBeOpenedReadsAsZero() {
        String path = "/sdcard/missing.mp4";
        // The retriever throws for this source and no extractor track is registered, so the
        // constructor must swallow the failure and leave every value at 0.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        MediaInfoReader reader = new MediaInfoReader(path);

        assertEquals(0, reader.getWidth());
        assertEquals(0, reader.getHeight());
        assertEquals(0, reader.getFrameRate());
    }
}
