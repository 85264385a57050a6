package com.garbeto.media.camera.config;

/**
 * An interface definition of camera listener method.
 */
public interface CameraListener {
    /**
     * Called when specified camera event occurs.
     *
     * @param event Camera event entity.
     * @param arg1  Integer parameter 1.
     * @param arg2  Integer parameter 2.
     */
    void onCameraEvent(CameraEvent event, int arg1, int arg2);

    /**
     * previewSize passes width and height, zoom passes the level in arg1, and flush passes 1 for
     * on and 2 for off in arg1.
     */
    enum CameraEvent {
        flush,
        previewSize,
        zoom,
        facing
    }
}
