package com.garbeto.media.effect;

/**
 * The effect processor of the camera renderer, handed in by the library's caller. It gets each
 * filtered camera frame on the GL thread and returns the texture to show, and hears of the frame
 * size and the beauty settings.
 */
public interface RecordCallback {
    int process(int texture);

    void onSizeChanged(int width, int height);

    void onQualityChanged(QualityParams params);

    void release();
}
