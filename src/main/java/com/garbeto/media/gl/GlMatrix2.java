package com.garbeto.media.gl;

import android.opengl.Matrix;

/**
 * Position matrices for drawing a src-sized image into a dst-sized viewport. The quad fills the
 * viewport, so the identity stretches; the scale types keep the image's aspect ratio.
 */
public class GlMatrix2 extends GlMatrix {
    /** The image covers the viewport and its overflow is cut off. */
    public static final int CENTER_CROP = 1;
    /** The whole image shows inside the viewport, with bars on two sides. */
    public static final int CENTER_INSIDE = 2;

    public static float[] create() {
        return identity();
    }

    public static float[] getIdentityMatrix() {
        return identity();
    }

    /**
     * Resets m to the scale that scaleType asks for. Any other type, or a size of 0, leaves the
     * identity (stretch).
     */
    public static float[] fit(float[] m, int scaleType, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        Matrix.setIdentityM(m, 0);
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return m;
        }
        // Ratio of the source's aspect to the viewport's: above 1 the source is relatively wider.
        float ratio = ((float) srcWidth / srcHeight) / ((float) dstWidth / dstHeight);
        if (scaleType == CENTER_CROP) {
            Matrix.scaleM(m, 0, Math.max(ratio, 1f), Math.max(1f / ratio, 1f), 1f);
        } else if (scaleType == CENTER_INSIDE) {
            Matrix.scaleM(m, 0, Math.min(ratio, 1f), Math.min(1f / ratio, 1f), 1f);
        }
        return m;
    }

    public static float[] computeTransform(float[] m, int scaleType, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return fit(m, scaleType, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    public static float[] applyScaleType(float[] m, int scaleType, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return fit(m, scaleType, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    public static float[] scaleMatrix(float[] m, int scaleType, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return fit(m, scaleType, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    /**
     * Mirrors m in place around the x and/or y axis and returns it.
     */
    public static float[] flip(float[] m, boolean x, boolean y) {
        Matrix.scaleM(m, 0, x ? -1f : 1f, y ? -1f : 1f, 1f);
        return m;
    }

    /**
     * Moves the result by x, y in clip units (2 = the viewport's width or height), after m's own
     * scaling.
     */
    public static float[] translate(float[] m, float x, float y) {
        m[12] += x;
        m[13] += y;
        return m;
    }

    /**
     * Resets m so that the crop rectangle of a width x height image, given in pixels from its
     * top-left corner, fills the viewport.
     */
    public static float[] cropMatrix(float[] m, int width, int height, int cropX, int cropY, int cropWidth, int cropHeight) {
        Matrix.setIdentityM(m, 0);
        if (cropWidth <= 0 || cropHeight <= 0) {
            return m;
        }
        float scaleX = (float) width / cropWidth;
        float scaleY = (float) height / cropHeight;
        // Centre of the rectangle in clip units; y points up, so the top row is +1.
        float centerX = 2f * (cropX + cropWidth / 2f) / width - 1f;
        float centerY = 1f - 2f * (cropY + cropHeight / 2f) / height;
        m[0] = scaleX;
        m[5] = scaleY;
        m[12] = -centerX * scaleX;
        m[13] = -centerY * scaleY;
        return m;
    }

    public static float[] applyCrop(float[] m, int width, int height, int cropX, int cropY, int cropWidth, int cropHeight) {
        return cropMatrix(m, width, height, cropX, cropY, cropWidth, cropHeight);
    }
}
