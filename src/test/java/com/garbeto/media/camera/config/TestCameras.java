package com.garbeto.media.camera.config;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device of the camera tests (ShadowCamera): camera 0 faces back with its sensor at 90
 * degrees, camera 1 faces front at 270. Both take the parameters below, zoom 0..10 and the
 * torch; the front one also takes focus and metering areas.
 */
public class TestCameras {

    public static void install() {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, 0);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 1);
        // The chosen preview size is kept per camera for the process; each test starts afresh.
        ReflectionHelpers.<SparseArray<?>>getStaticField(PreviewSizeSelector.class, "sizeCache").clear();
    }

    static void addCamera(int id, int facing, int orientation, int areas) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The shadow keeps one Parameters object per camera id, shared by every later open.
        Camera camera = Camera.open(id);
        camera.getParameters().unflatten("preview-size-values=640x480,1920x1080,1280x720;"
                + "preview-size=640x480;"
                + "preview-fps-range-values=(15000,15000),(10000,30000),(30000,30000);"
                + "preview-fps-range=15000,15000;"
                + "focus-mode-values=auto,continuous-video,macro;focus-mode=auto;"
                + "flash-mode-values=off,torch;flash-mode=off;"
                + "zoom-supported=true;max-zoom=10;zoom=0;"
                + "max-exposure-compensation=6;min-exposure-compensation=-6;"
                + "exposure-compensation=0;exposure-compensation-step=0.5;"
                + "whitebalance-values=auto,daylight;whitebalance=auto;"
                + "max-num-focus-areas=" + areas + ";max-num-metering-areas=" + areas);
        camera.release();
    }

    /**
     * Holds the camera state machine's thread until settle. The caller's requests then all land
     * before the machine acts on them, as on a device, where selectCamera records the id well
     * before the machine's thread opens the camera.
     */
    public static void pause() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (isMachine(looper)) {
                shadowOf(looper).pause();
            }
        }
    }

    /**
     * Runs what the camera state machine and the main thread have queued. Other tests' player
     * threads may still be alive and busy, so only the machine's looper is idled.
     */
    public static void settle() {
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (isMachine(looper)) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean isMachine(Looper looper) {
        return looper.getThread().getName().equals("Camera-Device-Machine") && looper.getThread().isAlive();
    }
}
