package com.garbeto.media.camera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewSizeSelectorTest {
    private final Camera camera = Camera.open(0);

    private List<Camera.Size> sizes(int... wh) {
        List<Camera.Size> list = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2) {
            list.add(camera.new Size(wh[i], wh[i + 1]));
        }
        return list;
    }

    private static String text(Camera.Size size) {
        return size.width + "x" + size.height;
    }

    @Test
    public void exactThenClosestSizeThenClosestRatio() {
        TestCameras.install();
        // Portrait asks for the turned size: 720x1280 on a 90-degree sensor is 1280x720.
        assertEquals("1280x720", text(PreviewSizeSelector.selectSize(0, 90, 720, 1280,
                sizes(1920, 1080, 1280, 720, 640, 480))));
        // No exact 960x540: the largest of the 16:9-ish sizes whose short side is 360..740.
        assertEquals("1280x720", text(PreviewSizeSelector.selectSize(1, 90, 540, 960,
                sizes(800, 480, 1280, 720, 1920, 1080, 640, 480))));
        // No 16:9 size at all: the nearest ratio, first one on a tie.
        assertEquals("640x480", text(PreviewSizeSelector.selectSize(2, 270, 720, 1280,
                sizes(640, 480, 960, 720, 480, 480))));
        // Nothing in range: no size, and nothing kept.
        assertNull(PreviewSizeSelector.selectSize(3, 0, 720, 1280, sizes(320, 240)));
        assertEquals("640x480", text(PreviewSizeSelector.selectSize(3, 0, 640, 480, sizes(640, 480))));
        // A camera keeps its first choice for the process.
        assertEquals("1280x720", text(PreviewSizeSelector.selectSize(0, 90, 480, 640, sizes(640, 480))));
    }
}
