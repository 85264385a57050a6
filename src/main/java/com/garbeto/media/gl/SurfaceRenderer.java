package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Draws a 2D texture onto whatever is bound for drawing (a window or encoder surface): the input
 * fitted inside the output size, or stretched over the viewport when one is enabled, through an
 * optional lookup-table filter, with an optional overlay on top. init and draw need the GL
 * context; the setters do not.
 */
public class SurfaceRenderer {
    private int textureId = -1;
    private int inputWidth, inputHeight;
    protected int outputWidth, outputHeight;
    private final int[] viewport = new int[4];
    private boolean viewportEnabled;
    private boolean clearEnabled;
    boolean flipped;
    private Bitmap filterBitmap;
    private boolean filterChanged;
    private int lookupTexture = -1;
    private Bitmap overlayBitmap;
    private FrameBuffer overlay;
    private Buffer vertices;
    private TextureProgram program;
    private LookupFilter lookupProgram;
    private final float[] matrix = GlMatrix.identity();

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setTexture(int textureId) {
        setTextureId(textureId);
    }

    public void setInputTexture(int textureId) {
        setTextureId(textureId);
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void setSize(int width, int height) {
        setInputSize(width, height);
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setViewSize(int width, int height) {
        setOutputSize(width, height);
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setViewportEnabled(boolean enabled) {
        viewportEnabled = enabled;
    }

    public void setClearEnabled(boolean enabled) {
        clearEnabled = enabled;
    }

    /**
     * A 512 x 512 lookup table of 8 x 8 tiles, or null for none. It may change while drawing; the
     * next draw picks it up.
     */
    public void setFilterBitmap(Bitmap bitmap) {
        filterBitmap = bitmap;
        filterChanged = true;
    }

    /**
     * Takes effect at init.
     */
    public void setOverlay(Bitmap bitmap) {
        overlayBitmap = bitmap;
    }

    public void setCoverBitmap(Bitmap bitmap) {
        setOverlay(bitmap);
    }

    /**
     * u, v for the four corners in the order top-left, bottom-left, top-right, bottom-right, which
     * replace the whole-texture coordinates (to draw a crop of the input).
     */
    public void setTextureCoords(FloatBuffer coords) {
        float[] corners = {-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f};
        float[] data = new float[20];
        for (int i = 0; i < 4; i++) {
            data[i * 5] = corners[i * 2];
            data[i * 5 + 1] = corners[i * 2 + 1];
            data[i * 5 + 3] = coords.get(i * 2);
            data[i * 5 + 4] = coords.get(i * 2 + 1);
        }
        vertices = GlMatrix.createFloatBuffer(data);
    }

    public void init() {
        if (program != null) {
            return;
        }
        program = new PreviewFilter();
        program.initProgram();
        lookupProgram = new LookupFilter();
        lookupProgram.initProgram();
        if (vertices != null) {
            program.vertices = vertices;
            lookupProgram.vertices = vertices;
        }
        if (overlayBitmap != null) {
            overlay = new FrameBuffer();
            overlay.setBitmap(overlayBitmap);
            overlay.setSize(outputWidth, outputHeight);
            overlay.init();
        }
    }

    public void draw() {
        if (filterChanged) {
            filterChanged = false;
            lookupTexture = GlUtil.replaceTexture(lookupTexture, filterBitmap);
        }
        if (clearEnabled) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (viewportEnabled) {
            Matrix.setIdentityM(matrix, 0);
        } else {
            GlMatrix2.fit(matrix, GlMatrix2.CENTER_INSIDE, inputWidth, inputHeight, outputWidth, outputHeight);
        }
        if (flipped) {
            GlMatrix2.flip(matrix, false, true);
        }
        if (lookupTexture != -1) {
            lookupProgram.lookupTexture = lookupTexture;
            lookupProgram.draw(outputWidth, outputHeight, textureId, matrix, viewportEnabled ? viewport : null);
        } else {
            program.draw(outputWidth, outputHeight, textureId, matrix, viewportEnabled ? viewport : null);
        }
        if (overlay != null) {
            overlay.draw();
        }
    }

    /**
     * Maps each colour through a 512 x 512 lookup image of 64 tiles (blue picks the tile, red and
     * green the cell), blending the two tiles around the blue value.
     */
    private static class LookupFilter extends TextureProgram {
        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D lookupTexture;\n" +
                "vec4 cell(float tile, vec2 rg) {\n" +
                "  vec2 origin = vec2(mod(tile, 8.0), floor(tile / 8.0)) * 0.125;\n" +
                "  return texture2D(lookupTexture, origin + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * rg);\n" +
                "}\n" +
                "void main() {\n" +
                "  vec4 color = texture2D(sTexture, textureCoordinate);\n" +
                "  float blue = color.b * 63.0;\n" +
                "  vec4 mapped = mix(cell(floor(blue), color.rg), cell(ceil(blue), color.rg), fract(blue));\n" +
                "  gl_FragColor = vec4(mapped.rgb, color.a);\n" +
                "}";
        private int lookupLocation = -1;
        private int lookupTexture = -1;

        LookupFilter() {
            super(false, PreviewFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }

        @Override
        public void initProgram() {
            super.initProgram();
            lookupLocation = GLES20.glGetUniformLocation(programId, "lookupTexture");
        }

        @Override
        protected void bindTexture(int textureId) {
            super.bindTexture(textureId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
            GLES20.glUniform1i(lookupLocation, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
