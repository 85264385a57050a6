package com.garbeto.media.camera.config;

import android.hardware.Camera;
import android.util.Log;

import com.garbeto.media.camera.settings.FocusMode;
import com.garbeto.media.camera.settings.FpsRangeSelector;

import java.util.List;

/**
 * The editor used for setting camera parameters.
 */
public class CameraParamsEditor implements CameraParamsSetter {
    private final Camera camera;
    private final Camera.Parameters parameters;

    /**
     * Parameters are read once. Every setter edits this one copy and sends the whole set back, so
     * earlier edits are resent with each call.
     */
    CameraParamsEditor(Camera camera) {
        this.camera = camera;
        this.parameters = camera.getParameters();
    }

    @Override
    public void setZoom(int value) {
        this.parameters.setZoom(value);
        applyParameters(camera, parameters);
    }

    @Override
    public void setFocusMode(int mode) {
        parameters.setFocusMode(FocusMode.modeToString(mode));
        applyParameters(camera, parameters);
    }

    @Override
    public void setPreviewFpsRange(int value) {
        int[] range = FpsRangeSelector.selectRange(
                parameters.getSupportedPreviewFpsRange(), value);
        // With no usable range for the requested fps, the camera is left unchanged.
        if (range == null || range.length != 2) {
            return;
        }
        parameters.setPreviewFpsRange(range[0], range[1]);
        applyParameters(camera, parameters);
    }

    @Override
    public void setFlashMode(int mode) {
        // Mode 0 leaves the flash untouched, 1 turns on the torch, anything else turns it off.
        if (mode == 0) {
            return;
        }
        parameters.setFlashMode(mode == 1
                ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_OFF);
        applyParameters(camera, parameters);
    }

    @Override
    public void setPreviewFormat(int format) {
        this.parameters.setPreviewFormat(format);
        applyParameters(camera, parameters);
    }

    @Override
    public void setRecordingHint(boolean hint) {
        this.parameters.setRecordingHint(hint);
        applyParameters(camera, parameters);
    }

    @Override
    public void setAreas(List<Camera.Area> focusAreas, List<Camera.Area> meteringAreas) {
        this.parameters.setFocusAreas(focusAreas);
        this.parameters.setMeteringAreas(meteringAreas);
        applyParameters(camera, parameters);
    }

    @Override
    public void setPreviewSize(Camera.Size size) {
        // A null size throws here, before anything is applied.
        parameters.setPreviewSize(size.width, size.height);
        applyParameters(camera, parameters);
    }

    /**
     * A rejected value is logged and dropped. The local parameters are then reloaded from the
     * camera, so the next setter does not send it again.
     */
    private static void applyParameters(Camera camera, Camera.Parameters parameters) {
        // setParameters throws a RuntimeException when the device rejects a value; reload the camera's values.
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // parameter is not supported.
            Log.w("CameraParamsEditor", "Camera rejected parameters", e);
            parameters.unflatten(camera.getParameters().flatten());
        }
    }
}
