/*
 * Fans each parameter change out to two setters in a fixed order: first the CameraSupportInfo,
 * then the CameraParamsEditor that writes to the device. Every getter reads only from that same
 * CameraSupportInfo, held as settings, so reads reflect what its setters last received rather than
 * a fresh query of the device. CameraManager builds one per opened camera and drops it on close.
 */
package com.garbeto.media.camera.config;

import android.hardware.Camera;

import com.garbeto.media.camera.settings.ExposureRange;
import com.garbeto.media.camera.settings.FocusMode;

import java.util.ArrayList;
import java.util.List;

class CompositeControl implements CameraParamsSetter {

    /**
     * List order is the call order for every setter, with the support info ahead of the editor.
     */
    private List<CameraParamsSetter> controllers;

    private final CameraSupportInfo settings;

    CompositeControl(CameraSupportInfo supportInfo, CameraParamsEditor controller) {
        settings = supportInfo;
        controllers = new ArrayList<>();
        controllers.add(supportInfo);
        controllers.add(controller);
    }

    @Override
    public void setZoom(int val) {
        for (CameraParamsSetter setter : controllers) {
            setter.setZoom(val);
        }
    }

    @Override
    public void setFocusMode(int val) {
        for (CameraParamsSetter setter : controllers) {
            setter.setFocusMode(val);
        }
    }

    @Override
    public void setPreviewFpsRange(int fps) {
        for (CameraParamsSetter setter : controllers) {
            setter.setPreviewFpsRange(fps);
        }
    }

    @Override
    public void setFlashMode(int val) {
        for (CameraParamsSetter setter : controllers) {
            setter.setFlashMode(val);
        }
    }

    @Override
    public void setPreviewFormat(int val) {
        for (CameraParamsSetter setter : controllers) {
            setter.setPreviewFormat(val);
        }
    }

    @Override
    public void setRecordingHint(boolean hint) {
        for (CameraParamsSetter setter : controllers) {
            setter.setRecordingHint(hint);
        }
    }

    @Override
    public void setAreas(List<Camera.Area> focusAreas, List<Camera.Area> meteringAreas) {
        for (CameraParamsSetter setter : controllers) {
            setter.setAreas(focusAreas, meteringAreas);
        }
    }

    @Override
    public void setPreviewSize(Camera.Size size) {
        for (CameraParamsSetter setter : controllers) {
            setter.setPreviewSize(size);
        }
    }

    int getMaxFocusAreas() {
        return settings.getMaxFocusAreas();
    }

    int getMaxMeteringAreas() {
        return settings.getMaxMeteringAreas();
    }

    /**
     * CameraManager reads 0 here as not opened and 1 as flash on.
     */
    int getFlushMode() {
        return settings.getFlashMode();
    }

    /**
     * The zoom configuration is exposed as an ExposureRange, which CameraManager uses to
     * range-check zoom levels.
     */
    ExposureRange getExposureRange() {
        return settings.getZoomConfig();
    }

    List<Camera.Size> getSupportedSizes() {
        return settings.getPreviewSizes();
    }

    Camera.Size getPreviewSize() {
        return settings.getPreviewSize();
    }

    FocusMode getFocusConfig() {
        return settings.getFocusModeConfig();
    }

    /**
     * applyCameraParams reads index 0 and index 1 of this pair after requesting a 30 fps range.
     */
    int[] getFpsRange() {
        return settings.getFpsRangeConfig().getCurrentRange();
    }
}
