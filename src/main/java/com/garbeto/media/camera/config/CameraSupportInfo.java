/*
 * Captures what a camera supports, and its current settings, from one Camera.Parameters snapshot,
 * then keeps later choices in memory. The constructor is private, so parse is the only way to
 * build an instance. It reads zoom, focus, fps range, flash, exposure, stabilization, white
 * balance, preview sizes and area limits into config objects and fields. The CameraParamsSetter
 * methods then change only these in-memory values and never call a camera.
 */
package com.garbeto.media.camera.config;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.text.TextUtils;

import com.garbeto.media.gles.CameraLog;
import com.garbeto.media.camera.settings.ExposureRange;
import com.garbeto.media.camera.settings.FocusMode;
import com.garbeto.media.camera.settings.FpsRangeSelector;
import com.garbeto.media.camera.settings.PreviewConfig;
import com.garbeto.media.camera.settings.WhiteBalance;

import java.util.ArrayList;
import java.util.List;

/**
 * Support info.
 */
public class CameraSupportInfo implements CameraParamsSetter {
    private FocusMode focusModeConfig;
    /**
     * Holds exposure compensation values in PreviewConfig's fields, using the mapping laid out in
     * parse.
     */
    private PreviewConfig exposureConfig;
    private ExposureRange zoomConfig;
    private WhiteBalance whiteBalanceConfig;
    /**
     * Flash code from parse: 0 when torch is unsupported or the mode is empty, 1 for torch, 2 for
     * any other mode. setFlashMode stores any int as given.
     */
    private int flashMode;
    private FpsRangeSelector fpsRangeConfig;
    /**
     * Holds the stabilization code 0, 1 or 2 from parse; no setter changes it.
     */
    private int videoStabilization;

    /**
     * Stays NV21 until setPreviewFormat is called, because parse does not read the camera's
     * preview format.
     */
    private int previewFormat = ImageFormat.NV21;
    private boolean recordingHint;
    /**
     * Stays null until setPreviewSize is called, because parse leaves it unset.
     */
    private Camera.Size previewSize;
    private List<Camera.Size> previewSizes = new ArrayList<>();
    /**
     * -1 marks a limit that has not been read yet; parse replaces both limits with the camera's
     * reported values.
     */
    private int maxFocusAreas = -1;
    private int maxMeteringAreas = -1;

    private CameraSupportInfo() {
        // To hide the constructor.
    }

    /**
     * Logs and returns null when parameters is null. Otherwise it fills every field except
     * previewFormat, recordingHint and previewSize from the snapshot.
     */
    public static CameraSupportInfo parse(Camera.Parameters parameters) {
        CameraSupportInfo supportInfo = new CameraSupportInfo();
        if (parameters == null) {
            CameraLog.logFormatted("Can't parse support info with null parameters!");
            return null;
        }

        // Set zoom config.
        if (parameters.isZoomSupported()) {
            // If supports zoom, set min to 0.
            supportInfo.zoomConfig = ExposureRange.newBuilder()
                    .setEnabled(true)
                    .setMinimum(0)
                    .setMaximum(parameters.getMaxZoom())
                    .setValue(parameters.getZoom())
                    .build();
        } else {
            // Without zoom support only the enabled flag is set; minimum, maximum and value are
            // not set here.
            supportInfo.zoomConfig = ExposureRange.newBuilder()
                    .setEnabled(false)
                    .build();
        }

        // Pairs the supported focus mode strings with the current mode, converted to FocusMode's
        // int code.
        supportInfo.focusModeConfig = FocusMode.
                newBuilder(parameters.getSupportedFocusModes())
                .setMode(FocusMode.parseMode(parameters.getFocusMode()))
                .build();

        // Takes both the supported ranges and the current range from the device.
        // getPreviewFpsRange fills the two-int array with min then max, in frames per second times
        // 1000, for example {15000, 30000}.
        supportInfo.fpsRangeConfig = new FpsRangeSelector();
        supportInfo.fpsRangeConfig.setRanges(parameters.getSupportedPreviewFpsRange());
        int[] fpsRange = new int[2];
        parameters.getPreviewFpsRange(fpsRange);
        supportInfo.fpsRangeConfig.setCurrentRange(fpsRange);

        // Flash mode: 0 without torch support, otherwise parsed from the current mode.
        List<String> supportFlashModes = parameters.getSupportedFlashModes();
        // A list without torch gives 0, even when other flash modes such as on or auto are
        // supported.
        if (supportFlashModes == null || supportFlashModes.isEmpty()
                || !supportFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            supportInfo.flashMode = 0;
        } else {
            // Torch is supported at this point, so the current mode maps to 1 for torch, 2 for any
            // other mode, and 0 for an empty mode.
            supportInfo.flashMode = parseFlashMode(parameters.getFlashMode());
        }

        // The exposure range: maximum as height, minimum as width, the current value as the
        // format and the (float) step as the zoom ratio.
        supportInfo.exposureConfig = PreviewConfig.newBuilder()
                .setHeight(parameters.getMaxExposureCompensation())
                .setWidth(parameters.getMinExposureCompensation())
                .setPreviewFormat(parameters.getExposureCompensation())
                .setZoomRatio(parameters.getExposureCompensationStep())
                .build();

        // 0: not supported, 1: enabled, 2: supported but disabled.
        supportInfo.videoStabilization = parameters.isVideoStabilizationSupported()
                ? (parameters.getVideoStabilization() ? 1 : 2)
                : 0;
        supportInfo.whiteBalanceConfig = WhiteBalance.newBuilder()
                .setSupportedModes(parameters.getSupportedWhiteBalance())
                .setMode(WhiteBalance.parse(parameters.getWhiteBalance()))
                .build();
        // Replaces the empty default list with the device's list; getPreviewSizes returns this
        // same list object.
        supportInfo.previewSizes = parameters.getSupportedPreviewSizes();
        supportInfo.maxFocusAreas = parameters.getMaxNumFocusAreas();
        supportInfo.maxMeteringAreas = parameters.getMaxNumMeteringAreas();
        return supportInfo;
    }

    /**
     * Example: "torch" gives 1, "off" gives 2, and null or "" gives 0.
     */
    private static int parseFlashMode(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return 0;
        }
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
            return 1;
        }
        return 2;
    }

    public int getMaxFocusAreas() {
        return maxFocusAreas;
    }

    public int getMaxMeteringAreas() {
        return maxMeteringAreas;
    }

    public ExposureRange getZoomConfig() {
        return zoomConfig;
    }

    public FocusMode getFocusModeConfig() {
        return focusModeConfig;
    }

    public FpsRangeSelector getFpsRangeConfig() {
        return fpsRangeConfig;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public List<Camera.Size> getPreviewSizes() {
        return previewSizes;
    }

    /**
     * The setters below change only this object's fields; the device keeps its own values.
     */
    @Override
    public void setZoom(int value) {
        zoomConfig.setZoom(value);
    }

    @Override
    public void setFocusMode(int mode) {
        focusModeConfig.setMode(mode);
    }

    @Override
    public void setPreviewFpsRange(int value) {
        // Picks a range for the requested value from the supported ranges that parse recorded, and
        // stores it as the current range.
        fpsRangeConfig.setCurrentRange(FpsRangeSelector.selectRange(fpsRangeConfig.getRanges(), value));
    }

    @Override
    public void setFlashMode(int mode) {
        // Stores the code as given, with no check against the torch support that parse looked at.
        flashMode = mode;
    }

    @Override
    public void setPreviewFormat(int format) {
        previewFormat = format;
    }

    @Override
    public void setRecordingHint(boolean hint) {
        recordingHint = hint;
    }

    /**
     * Areas are not recorded; maxFocusAreas and maxMeteringAreas are the only area data this class
     * keeps.
     */
    @Override
    public void setAreas(List<Camera.Area> focusAreas, List<Camera.Area> meteringAreas) {
        // Do nothing.
    }

    @Override
    public void setPreviewSize(Camera.Size size) {
        previewSize = size;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }
}
