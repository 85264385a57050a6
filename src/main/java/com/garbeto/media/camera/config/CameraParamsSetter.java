/*
 * Declares the camera settings that can be changed with one call each: zoom, focus mode, preview
 * fps, flash, preview format and size, recording hint, and focus and metering areas.
 */
package com.garbeto.media.camera.config;

import android.hardware.Camera;

import java.util.List;

interface CameraParamsSetter {

    void setZoom(int value);

    void setFocusMode(int mode);

    void setPreviewFpsRange(int fps);

    void setFlashMode(int mode);

    void setPreviewFormat(int format);

    void setRecordingHint(boolean hint);

    void setAreas(List<Camera.Area> focusAreas, List<Camera.Area> meteringAreas);

    void setPreviewSize(Camera.Size size);
}
