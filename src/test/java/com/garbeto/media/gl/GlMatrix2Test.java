package com.garbeto.media.gl;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlMatrix2Test {

    @Test
    public void theCropRectangleFillsTheViewport() {
        // The top-left quarter of a 400 x 200 frame: twice the size, moved right and down so that
        // its corner lands on the viewport's top-left corner (-1, 1).
        float[] m = GlMatrix2.cropMatrix(GlMatrix2.identity(), 400, 200, 0, 0, 200, 100);
        assertArrayEquals(new float[] {2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 1, -1, 0, 1}, m, 1e-6f);
    }
}
