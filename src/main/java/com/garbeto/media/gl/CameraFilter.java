package com.garbeto.media.gl;

/**
 * Draws an external (OES) texture such as a camera or decoder SurfaceTexture's; the texture
 * matrix takes the SurfaceTexture's transform.
 */
public class CameraFilter extends TextureProgram {
    static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, textureCoordinate);\n" +
            "}";

    public CameraFilter() {
        super(true, PreviewFilter.VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
