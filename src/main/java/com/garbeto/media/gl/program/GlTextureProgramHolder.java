package com.garbeto.media.gl.program;

import com.garbeto.media.gl.PreviewFilter;

/**
 * The 2D program the effect player draws its frames and crops with.
 */
public class GlTextureProgramHolder extends PreviewFilter {
}
