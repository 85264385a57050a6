/*
 * Supplies the shaders for drawing a plain 2D texture; the vertex shader is package-visible so
 * SurfaceRenderer's lookup filter reuses it with its own fragment shader.
 */
package com.garbeto.media.gl;

/**
 * Draws a 2D texture unchanged, with the position and texture matrices of TextureProgram.
 */
public class PreviewFilter extends TextureProgram {
    /**
     * uPosMtx places the quad (fit, flip or crop) and uTexMtx remaps its texture coordinates, of
     * which only x and y are passed on.
     */
    static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uPosMtx;\n" +
            "uniform mat4 uTexMtx;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = uPosMtx * position;\n" +
            "  textureCoordinate = (uTexMtx * inputTextureCoordinate).xy;\n" +
            "}";
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, textureCoordinate);\n" +
            "}";

    public PreviewFilter() {
        super(false, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
