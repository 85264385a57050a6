package com.garbeto.media.render;

import static org.junit.Assert.assertArrayEquals;

import com.garbeto.media.gl.PreviewFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseRendererTest {

    private static float[] matrix(float scaleX, float scaleY, float moveX, float moveY) {
        return new float[] {scaleX, 0, 0, 0, 0, scaleY, 0, 0, 0, 0, 1, 0, moveX, moveY, 0, 1};
    }

    @Test
    public void scaleTypeMirrorAndOffsetMakeThePositionMatrix() {
        BaseRenderer renderer = new BaseRenderer(new PreviewFilter());
        // A 2:1 frame drawn into a square: scale type 1 (centre crop) widens the quad to twice
        // the viewport, so the sides are cut off.
        renderer.setSurfaceSize(1000, 500);
        renderer.setRotation(1);
        // Until the target size is known the frame is just stretched.
        assertArrayEquals(matrix(1, 1, 0, 0), renderer.matrix, 1e-6f);
        renderer.setTextureSize(500, 500);
        assertArrayEquals(matrix(2, 1, 0, 0), renderer.matrix, 1e-6f);

        // Mirroring flips x; an offset of 125 px on a 500 px wide target moves by 0.5 clip units.
        renderer.setMirrored(true);
        renderer.setOffset(125, -50);
        assertArrayEquals(matrix(-2, 1, 0.5f, -0.2f), renderer.matrix, 1e-6f);

        // Scale type 2 (centre inside) shows the whole frame with bars above and below.
        renderer.setMirrored(false);
        renderer.setOffset(0, 0);
        renderer.setRotation(2);
        assertArrayEquals(matrix(1, 0.5f, 0, 0), renderer.matrix, 1e-6f);
    }
}
