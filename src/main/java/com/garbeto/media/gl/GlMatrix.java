package com.garbeto.media.gl;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * New 4x4 column-major matrices and float buffers for GL calls.
 */
public class GlMatrix {

    public static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    public static float[] createIdentity() {
        return identity();
    }

    public static float[] createMatrix() {
        return identity();
    }

    public static float[] identityMatrix() {
        return identity();
    }

    public static float[] newMatrix() {
        return identity();
    }

    /**
     * A direct buffer in native order holding the values, positioned at 0.
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
