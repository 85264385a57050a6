package com.garbeto.media.gl;

/**
 * The surface renderer as used for a lookup filter between an input and an output size.
 */
public class FilterRenderer extends SurfaceRenderer {

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }
}
