/*
 * Wraps one android.hardware.Camera device. It finds the front and back cameras, opens the chosen
 * one, sets preview size, format, focus and fps, and starts or stops preview onto a SurfaceTexture
 * or SurfaceHolder. The public request methods do no camera work themselves. They send numbered
 * messages to a CameraStateMachine, whose states call back into openCamera, startPreview,
 * stopPreview, closeCamera, focusAt, setZoom and the flash methods. Parameter writes go through a
 * CompositeControl that exists only between a successful openCamera and closeCamera, so most
 * methods check it for null first, and results such as the chosen preview size reach listeners as
 * posted CameraEvent callbacks.
 */
package com.garbeto.media.camera.config;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.garbeto.media.gles.CameraLog;
import com.garbeto.media.camera.settings.ExposureRange;
import com.garbeto.media.camera.settings.FocusMode;
import com.garbeto.media.core.format.MediaFormatFactory;
import com.garbeto.media.utils.ThreadUtils;
import com.garbeto.media.facade.MetaDataBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera manager.
 * - manager the camera
 * - start & stop camera preview
 */
public class CameraManager {
    // facing (0 front, 1 back) to camera id
    private SparseIntArray cameraIdByFacing = new SparseIntArray(2);
    private Camera camera;
    /**
     * Id passed to Camera.open and the key for every orientation lookup; it stays 0 until
     * selectCamera assigns it.
     */
    private int cameraId;
    /**
     * Set only by a successful openCamera and cleared by closeCamera; isOpened, getPreviewSize and
     * getCameraParams treat null as no usable camera.
     */
    private CompositeControl cameraParams;

    // map camera id to clockwise degree
    private SparseIntArray orientations = new SparseIntArray(2);

    // display rotation
    private int displayRotation = 0;

    /**
     * These callbacks are attached to the device only inside startPreview, so a callback set while
     * previewing takes effect on the next startPreview.
     */
    private Camera.PreviewCallback previewCallback;
    private Camera.ErrorCallback errorCallback;
    /**
     * startPreview prefers surfaceHolder over surfaceTexture when both are set, and returns false
     * when neither is set.
     */
    private SurfaceTexture surfaceTexture;
    private SurfaceHolder surfaceHolder;

    private CameraStateMachine stateMachine;

    private List<CameraListener> listeners = new ArrayList<>();

    /**
     * Cameras are enumerated before the state machine is created and started, so the facing and
     * orientation maps are filled before any message can reach openCamera.
     */
    public CameraManager() {
        // enumerateCameras
        enumerateCameras();
        //create the state machine
        stateMachine = CameraStateMachine.create(this);
    }

    public void addListener(CameraListener listener) {
        listeners.add(listener);
    }

    /**
     * Camera event dispatcher.
     */
    class EventRunnable implements Runnable {

        CameraListener.CameraEvent event;
        int arg1;
        int arg2;

        EventRunnable(CameraListener.CameraEvent event, int arg1, int arg2) {
            this.event = event;
            this.arg1 = arg1;
            this.arg2 = arg2;
        }

        @Override
        public void run() {
            // The live listener list is read when the runnable runs, not when the event is posted.
            for (CameraListener listener : listeners) {
                listener.onCameraEvent(event, arg1, arg2);
            }
        }
    }

    /**
     * Listeners are not called inline; each event is wrapped in an EventRunnable and handed to
     * ThreadUtils.post.
     */
    private void dispatchEvent(CameraListener.CameraEvent event, int arg1, int arg2) {
        ThreadUtils.post(new EventRunnable(event, arg1, arg2));
    }

    /**
     * enumerate cameras
     */
    private void enumerateCameras() {
        CameraLog.startProcedure();
        // Cameras that are neither front nor back facing are skipped. If two cameras share a
        // facing, SparseIntArray.append replaces the earlier id with the later one.
        int numberOfCameras = Camera.getNumberOfCameras();
        // find front and back cameras
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // camera facing front
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing) {
                cameraIdByFacing.append(0, i);
                // A front sensor's degree is stored as its complement, so 270 is stored as 90. A
                // back sensor's degree is only normalised, so 90 stays 90.
                orientations.append(i, (360 - info.orientation) % 360);
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraIdByFacing.append(1, i);
                orientations.append(i, (info.orientation + 360) % 360);
            }
        }
        CameraLog.logProcedureTime("find front and back camera id");
    }

    /**
     * open camera device
     */
    boolean openCamera(int width, int height) {
        try {
            CameraLog.startProcedure();
            // Camera.open can throw or return null. Both paths queue a stop message and return
            // false, so the calling state does not move to ready.
            camera = Camera.open(cameraId);
            CameraLog.logProcedureTime("Creates a new Camera object to access a particular hardware camera");
        } catch (Exception e) {
            requestStop();
            return false;
        }

        // can't open camera
        if (camera == null) {
            requestStop();
            return false;
        }

        // Initialize camera control
        CameraLog.startProcedure();
        try {
            // CameraSupportInfo.parse reads the device capabilities, and the control pairs them
            // with a CameraParamsEditor that writes to this camera; a failure here aborts the
            // open.
            cameraParams = new CompositeControl(CameraSupportInfo.parse(camera.getParameters()), new CameraParamsEditor(camera));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            requestStop();
            return false;
        }
        CameraLog.logProcedureTime("Init support camera parameters");

        // config media parameters
        try {
            CameraLog.startProcedure();
            // The NV21 format is set before the preview size is chosen; an exception from either
            // step stops the camera and fails the open.
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            configureSize(width, height);

            CameraLog.logProcedureTime("Set basic camera parameters");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            requestStop();
            return false;
        }

        return true;
    }

    /**
     * close camera device
     */
    void closeCamera() {
        // Preview is stopped before release unless the machine is paused, because the pause
        // transition has already run stopPreview.
        if (!stateMachine.isPaused()) {
            CameraLog.startProcedure();
            stopPreview();
            CameraLog.logProcedureTime("Stop preview");
        }

        CameraLog.startProcedure();
        // The control is cleared together with the camera so that later getters return null
        // instead of reaching a released device.
        if (camera != null) {
            camera.release();
            camera = null;
            cameraParams = null;
        }
        CameraLog.logProcedureTime("Close camera");
    }

    /**
     * start camera preview
     */
    boolean startPreview() {
        if (camera == null) {
            return false;
        }

        // preview state, must set SurfaceTexture
        if (surfaceTexture == null && surfaceHolder == null) {
            return false;
        }

        // set camera params
        try {
            CameraLog.startProcedure();

            // Set SurfaceTexture
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            } else {
                camera.setPreviewTexture(surfaceTexture);
            }

            // set camera callback
            camera.setPreviewCallback(previewCallback);
            camera.setErrorCallback(errorCallback);

            // rotate
            camera.setDisplayOrientation((orientations.get(cameraId) + displayRotation) % 360);

            // config camera params
            applyCameraParams();

            // start preview
            camera.startPreview();

            // face detection
            try {
                // Face detection starts only when the device reports at least one detectable face.
                // Its listener ignores results, and a failure here is logged without failing the
                // preview.
                if (0 < camera.getParameters().getMaxNumDetectedFaces()) {
                    camera.startFaceDetection();
                    camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                        @Override
                        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                        }
                    });
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            CameraLog.logProcedureTime("camera preview going to work");
        } catch (final Exception e) {
            ThrowableExtension.printStackTrace(e);
            requestStop();
            return false;
        }

        return true;
    }

    /**
     * Returns early when there is no control or no focus config, which also skips the fps and
     * brand settings. Otherwise it applies the default focus mode, asks for a 30 fps range,
     * applies brand keys and records the resulting range in metadata as "min-max".
     */
    private void applyCameraParams() {
        if (null == cameraParams) {
            return;
        }

        FocusMode fm = cameraParams.getFocusConfig();
        if (null == fm) {
            return;
        }

        // Default focus mode
        cameraParams.setFocusMode(fm.getDefaultMode());
        // Default fps
        cameraParams.setPreviewFpsRange(30);
        // Brand specified
        applyBrandParams(camera, camera.getParameters());
        // Set to meta data
        int[] range = cameraParams.getFpsRange();
        MetaDataBuilder.getInstance()
                .putInGroup("base", "cam-fps", range[0] + "-" + range[1]);
    }

    /**
     * Lowercases Build.BRAND, adds vendor-specific scene and exposure keys for two brand families,
     * then writes the whole parameter set back. A rejected setParameters is only logged, so
     * preview still starts.
     */
    private static void applyBrandParams(Camera camera, Camera.Parameters params) {
        String brand = Build.BRAND;
        if (brand == null) {
            return;
        }

        brand = brand.toLowerCase();
        if (brand.contains("xiaomi") || brand.contains("mi note")) {
            params.set("scene-detect", "on");
            params.set("auto-exposure", "center-weighted");
        }

        if (brand.contains("oppo")) {
            params.set("auto-exposure", "center-weighted");
        }

        try {
            camera.setParameters(params);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * stop camera preview
     */
    void stopPreview() {
        // Does nothing unless both the camera and the control exist. A flash mode of 1 (what
        // setFlash uses for on) is switched to 2 first, and callbacks are detached before the
        // device stops preview.
        if (camera != null && cameraParams != null) {
            if (cameraParams.getFlushMode() == 1) {
                // disable flash
                cameraParams.setFlashMode(2);
            }

            // stop callback
            camera.setPreviewCallback(null);
            camera.setErrorCallback(null);

            // stop preview
            camera.stopPreview();
        }
    }

    /**
     * Width and height travel as arg1 and arg2 of message 103, which only the idle and release
     * states accept.
     */
    public void requestOpen(int width, int height) {
        Message message = new Message();
        message.what = 103;
        message.arg1 = width;
        message.arg2 = height;
        stateMachine.sendMessage(message);
    }

    /**
     * select camera with facing
     *
     * @param facing 0 for the front camera, 1 for the back camera
     */
    public void selectCamera(int facing) {
        // SparseIntArray.get returns 0 for a facing with no camera, so an unknown facing selects
        // id 0. Start preview (101) is then queued; only the ready and pause states act on it.
        cameraId = cameraIdByFacing.get(facing);
        requestPreview();
    }

    private void requestPreview() {
        stateMachine.sendMessage(101);
    }

    /**
     * Message 104 is handled in the ready, preview and pause states.
     */
    public void requestStop() {
        stateMachine.sendMessage(104);
    }

    /**
     * Flash, zoom and focus requests are taken only while previewing.
     */
    public void requestFlash(boolean on) {
        // Code 202 goes to setFlushEnabled, which also dispatches a flush event; code 201 would go
        // to setFlash, which sends no event.
        Message message = new Message();
        message.what = 202;
        message.arg1 = on ? 1 : 0;
        stateMachine.sendMessage(message);
    }

    public void requestZoom(int level) {
        Message message = new Message();
        message.what = 203;
        message.arg1 = level;
        stateMachine.sendMessage(message);
    }

    /**
     * x and y are 0..1 across the preview.
     */
    public void requestFocus(float x, float y) {
        // The point travels as the message object and is acted on only in the preview state.
        CameraStateMachine.FocusPoint point = new CameraStateMachine.FocusPoint();
        point.x = x;
        point.y = y;
        Message message = new Message();
        message.what = 204;
        message.obj = point;
        stateMachine.sendMessage(message);
    }

    public int getFacing() {
        // Returns 0 only when a front camera exists and is the selected id. Every other case,
        // including a device without a front camera (where the lookup gives -1), reports 1.
        if (cameraIdByFacing.get(0, -1) == cameraId) {
            return 0;
        } else {
            return 1;
        }
    }

    public ExposureRange getCameraParams() {
        if (null == cameraParams) {
            return null;
        }

        return cameraParams.getExposureRange();
    }

    /**
     * True maps to flash mode 1 and false to 2.
     */
    void setFlash(boolean on) {
        if (null != cameraParams) {
            cameraParams.setFlashMode(on ? 1 : 2);
        }
    }

    /**
     * Get camera current selected preview size.
     *
     * @return Selected preview size.
     */
    public Camera.Size getPreviewSize() {
        if (null == cameraParams) {
            return null;
        }

        return cameraParams.getPreviewSize();
    }

    /**
     * Requested sizes are aligned first, then the selector picks from the supported sizes using
     * the camera id and its orientation. If nothing is picked, the preview size is left unchanged
     * and no event fires.
     */
    private void configureSize(int width, int height) {
        int w = MediaFormatFactory.alignSize(width);
        int h = MediaFormatFactory.alignSize(height);

        if (null == cameraParams) {
            return;
        }

        // Select preview size
        Camera.Size size = PreviewSizeSelector.selectSize(cameraId, orientations.get(cameraId), w, h, cameraParams.getSupportedSizes());
        if (null == size) {
            return;
        }

        cameraParams.setPreviewSize(size);

        // Mark
        MetaDataBuilder.getInstance()
                .putInGroup("base", "cam-size", size.width + "x" + size.height);

        // For orientations of 90 or 270 the event swaps the dimensions, so a chosen 1280x720
        // preview is reported as 720x1280.
        boolean keepAspectRatio = (orientations.get(cameraId) == 90 || orientations.get(cameraId) == 270);

        if (keepAspectRatio) {
            dispatchEvent(CameraListener.CameraEvent.previewSize, size.height, size.width);
        } else {
            dispatchEvent(CameraListener.CameraEvent.previewSize, size.width, size.height);
        }
    }

    public boolean isOpened() {
        // Opened means a control exists and its flash mode reading is nonzero, not merely that
        // Camera.open succeeded.
        return cameraParams != null && cameraParams.getFlushMode() != 0;
    }

    public boolean isPreviewing() {
        return null != stateMachine && stateMachine.isPreviewing();
    }

    private boolean isZoomInRange(int level) {
        if (cameraParams == null) {
            return false;
        }
        ExposureRange zoomCfg = cameraParams.getExposureRange();
        // A level is accepted only when zoom is enabled and the level lies within the inclusive
        // minimum..maximum; a null control rejects every level.
        return (zoomCfg.isEnabled() &&
                level >= zoomCfg
                        .getMinimum() && level <= zoomCfg.getMaximum());
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
    }

    public void setErrorCallback(Camera.ErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * Ignored unless isOpened. The flush event carries 1 for on or 2 for off, with 0 as the second
     * argument.
     */
    void setFlushEnabled(boolean on) {
        if (!isOpened()) {
            return;
        }

        cameraParams.setFlashMode(on ? 1 : 2);
        dispatchEvent(CameraListener.CameraEvent.flush, on ? 1 : 2, 0);
    }

    public void setSurfaceTexture(SurfaceTexture texture) {
        surfaceTexture = texture;
    }

    /**
     * Half of this size (60) is added on each side of the touch centre, so an unclamped box is 120
     * units wide in the -1000..1000 space.
     */
    private static final int FOCUS_AREA_SIZE = 120;

    /**
     * Convert touch point coordination to rectangle for focus.
     * x	+ 1.00	+ 1000
     * | |
     * ---+---	=>	--+--
     * | |
     * - 1.00	- 1000
     *
     * @param x        Point x.
     * @param y        Point y.
     * @param opposite Mirror x, used for the front camera.
     * @return Opposite rectangle coordination.
     */
    private Rect toFocusRect(float x, float y, boolean opposite) {
        // Maps 0..1 to -1000..1000, mirroring x when opposite is set; x=0.5, y=0.5 gives
        // (-60,-60,60,60). Edges clamp: x=0 gives a left of -1000 and a right of -940 unmirrored,
        // or a left of 940 and a right of 1000 mirrored.
        int oppositeX = (int) (opposite ? ((1f - x) * 2000) : (x * 2000)) - 1000;
        int oppositeY = (int) (y * 2000) - 1000;

        int left = oppositeX - FOCUS_AREA_SIZE / 2 < -1000 ? -1000 : oppositeX - FOCUS_AREA_SIZE / 2;
        int top = oppositeY - FOCUS_AREA_SIZE / 2 < -1000 ? -1000 : oppositeY - FOCUS_AREA_SIZE / 2;
        int right = oppositeX + FOCUS_AREA_SIZE / 2 > 1000 ? 1000 : oppositeX + FOCUS_AREA_SIZE / 2;
        int bottom = oppositeY + FOCUS_AREA_SIZE / 2 > 1000 ? 1000 : oppositeY + FOCUS_AREA_SIZE / 2;

        Rect rect = new Rect(left, top, right, bottom);
        CameraLog.logFormatted("Camera touch (%f,%f) to focus and meter on %s", x, y, rect.toShortString());
        return rect;
    }

    /**
     * Rotates both rectangles by -angle around the origin. It then shifts both by the rotated
     * whole rectangle's top-left so that the whole starts at (0,0), and writes the truncated int
     * results back into the passed Rect objects.
     */
    private static void rotateRects(int angle, Rect rect, Rect rotated) {
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle);

        RectF rectF = new RectF(rect);
        RectF rotatedF = new RectF(rotated);

        matrix.mapRect(rectF);
        matrix.mapRect(rotatedF);

        matrix.reset();
        matrix.setTranslate(-rectF.left, -rectF.top);

        matrix.mapRect(rectF);
        matrix.mapRect(rotatedF);

        rect.set(
                (int) rectF.left,
                (int) rectF.top,
                (int) rectF.right,
                (int) rectF.bottom);

        rotated.set(
                (int) rotatedF.left,
                (int) rotatedF.top,
                (int) rotatedF.right,
                (int) rotatedF.bottom);
    }

    /**
     * The focus box is rotated along with the full -1000..1000 area, then shifted back by 1000. At
     * angle 90, an unmirrored touch at x=0, y=0.5 gives (-1000,-60,-940,60) and ends as
     * (-60,940,60,1000).
     */
    private Rect getFocusArea(float x, float y, boolean opposite) {
        Rect focusRect = toFocusRect(x, y, opposite);

        // Keep sensor orientation angle
        Rect whole = new Rect(-1000, -1000, 1000, 1000);
        rotateRects(orientations.get(cameraId), whole, focusRect);

        return new Rect(focusRect.left - 1000,
                focusRect.top - 1000,
                focusRect.right - 1000,
                focusRect.bottom - 1000);
    }

    void focusAt(float x, float y, final FocusMode.FocusCallback callback) {
        // Cancel last auto focus event
        try {
            // Any pending autofocus is cancelled first; a failure is only logged and focusing
            // continues.
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            CameraLog.logFormatted("CameraDevice cancel focus failed");
        }

        // Switch to auto focus mode
        try {
            // Switches to AUTO only when it is supported and not already active. Errors here, such
            // as a missing focus config, are ignored.
            if (cameraParams.getFocusConfig().supportsMode(FocusMode.AUTO)
                    && cameraParams.getFocusConfig().getMode() != FocusMode.AUTO) {
                cameraParams.setFocusMode(FocusMode.AUTO);
            }
        } catch (Exception ignore) {
        }

        // Touch on focus and meter area, mirrored for the front camera
        Rect focusRect = getFocusArea(x, y, (getFacing() == 0));

        // Focus area & meter area
        if (null != cameraParams
                && cameraParams.getMaxFocusAreas() > 0 && cameraParams.getMaxMeteringAreas() > 0) {
            // Reached only when the camera takes focus and metering areas. 1000 is the
            // highest Camera.Area weight.
            List<Camera.Area> focus = new ArrayList<>();
            focus.add(new Camera.Area(focusRect, 1000));
            List<Camera.Area> meter = new ArrayList<>();
            meter.add(new Camera.Area(focusRect, 1000));

            // Set to controller
            cameraParams.setAreas(focus, meter);
        }

        try {
            // onFocusResult is posted when the device reports back, but onFocusComplete is posted
            // right after the request, so it can reach the callback before onFocusResult. If
            // autoFocus throws, neither is posted.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(final boolean success, Camera camera) {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != callback) {
                                callback.onFocusResult(success);
                            }
                        }
                    });
                }
            });

            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callback) {
                        callback.onFocusComplete();
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * The zoom event fires with the requested level even when the level was out of range and not
     * applied.
     */
    void setZoom(int level) {
        if (isZoomInRange(level)) {
            cameraParams.setZoom(level);
        }
        dispatchEvent(CameraListener.CameraEvent.zoom, level, 0);
    }
}
