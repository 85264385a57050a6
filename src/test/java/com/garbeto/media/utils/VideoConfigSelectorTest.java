/*
 * Tests VideoConfigSelector.buildConfiguration, which returns width, height and bitrate from the
 * screen qualifiers, the record mode and the device brand and model. assertConfig compares just
 * those three fields.
 */
package com.garbeto.media.utils;

import static org.junit.Assert.assertEquals;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.facade.record.RecordMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VideoConfigSelectorTest {

    private static void assertConfig(int width, int height, int bps, VideoConfiguration config) {
        assertEquals(width, config.width);
        assertEquals(height, config.height);
        assertEquals(bps, config.bps);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aFullHdScreenGetsTheLargestRow() {
        // 360dp at xxhdpi is 1080 pixels, above the 720 limit.
        assertConfig(720, 1280, 6500, VideoConfigSelector.buildConfiguration(RecordMode.MAIN));
        // DUET gets a square size with a lower bitrate on the same screen.
        assertConfig(960, 960, 5000, VideoConfigSelector.buildConfiguration(RecordMode.DUET));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-hdpi")
    public void theShorterSideAtItsLimitPicksThatRowAndNoModeIsPortrait() {
        // 320dp at hdpi is 480 pixels, the first row's limit.
        assertConfig(480, 864, 3000, VideoConfigSelector.buildConfiguration(null));
    }

    @Test
    public void legacyDevicesGetFixedSettings() {
        // This brand and model pair is treated as a legacy device; the default qualifiers are
        // used.
        ShadowBuild.setBrand("Motorola");
        ShadowBuild.setModel("XT1056");

        assertConfig(400, 768, 2800, VideoConfigSelector.buildConfiguration(RecordMode.FOLLOW_SHOOT_MAIN_PLAY));
        // On this device DUET is also square, at the same 2800 bitrate.
        assertConfig(400, 400, 2800, VideoConfigSelector.buildConfiguration(RecordMode.DUET));
    }
}
