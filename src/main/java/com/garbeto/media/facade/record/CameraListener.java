/*
 * Receives notice that the camera opened, or an integer error code.
 */
package com.garbeto.media.facade.record;

public interface CameraListener {
    void onCameraOpened();
    void onCameraError(int error);
}
