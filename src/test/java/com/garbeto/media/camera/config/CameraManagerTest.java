/*
 * Drives CameraManager on the ShadowCamera device of TestCameras and checks what each request does
 * to the camera's Parameters and to the listener's events. Each test holds the machine's thread
 * with pause, makes requests, then calls settle so they are handled in order before asserting.
 */
package com.garbeto.media.camera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private CameraManager manager;
    /**
     * Each listener call as "event arg1 arg2", so a test can look for one with contains.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestCameras.install();
        manager = new CameraManager();
        manager.addListener(new CameraListener() {
            @Override
            public void onCameraEvent(CameraEvent event, int arg1, int arg2) {
                events.add(event + " " + arg1 + " " + arg2);
            }
        });
        // A surface lets the preview start once a camera opens; requestsBeforeThePreviewAreDropped
        // sets it to null so the preview cannot start.
        manager.setSurfaceTexture(new SurfaceTexture(1));
        TestCameras.pause();
    }

    private Camera camera() {
        return ReflectionHelpers.getField(manager, "camera");
    }

    /** Opens the camera of facing (0 front, 1 back). */
    private void open(int facing) {
        manager.requestOpen(720, 1280);
        manager.selectCamera(facing);
        // Runs the open queued by the two requests above while pause held the machine's thread.
        TestCameras.settle();
    }

    @Test
    public void zoomRangeFocusSquareAndTorch() {
        open(0);
        // The shadow keeps one Parameters object per camera id, so this reference shows what the
        // manager sets later.
        Camera.Parameters parameters = camera().getParameters();

        // Below the device's 0..10: not applied, though still reported.
        manager.requestZoom(-1);
        manager.requestFocus(0.5f, 0.25f);
        TestCameras.settle();
        assertEquals(0, parameters.getZoom());
        assertEquals(0, manager.getCameraParams().getZoom());
        assertTrue(events.contains("zoom -1 0"));
        // Focus switches to auto; the 120-unit square round the touch point (0, -500), turned into
        // the sensor's frame, is both the focus and the metering area.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(new Rect(-560, -60, -440, 60), parameters.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-560, -60, -440, 60), parameters.getMeteringAreas().get(0).rect);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // setFlash (message 201) switches the torch; stopping the preview turns it off.
        manager.setFlash(true);
        // Asserted with no settle in between, so the torch mode is already set when setFlash
        // returns.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        manager.requestStop();
        TestCameras.settle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
    }

    @Test
    public void focusAreasOnlyWhereTheCameraTakesThem() {
        open(1);
        Camera.Parameters parameters = camera().getParameters();

        manager.requestFocus(0.5f, 0.5f);
        TestCameras.settle();

        // Camera id 0, the back one, has max-num-focus-areas 0, so no area is set, yet autofocus
        // is still requested.
        assertNull(parameters.getFocusAreas());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void aLoneBackCameraIsNotTakenForTheFront() {
        ShadowCamera.clearCameraInfo();
        TestCameras.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, 1);
        // A fresh manager on the one-camera device; pause is called again so its requests also
        // wait for settle.
        manager = new CameraManager();
        manager.setSurfaceTexture(new SurfaceTexture(1));
        TestCameras.pause();
        open(1);

        manager.requestFocus(0.2f, 0.5f);
        TestCameras.settle();

        // Facing 1 is asked for and the only camera faces back, so it is taken; the touch (0.2,
        // 0.5) is (-600, 0), whose 120-unit square ends up round (0, 600).
        assertEquals(1, manager.getFacing());
        // The touch at the left, unmirrored, turned into the sensor's frame.
        assertEquals(new Rect(-60, 540, 60, 660), camera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void requestsBeforeThePreviewAreDropped() {
        // No surface: the camera opens (Ready) but the preview can't start.
        manager.setSurfaceTexture(null);
        open(0);
        assertFalse(manager.isPreviewing());
        assertFalse(shadowOf(camera()).isPreviewing());

        manager.requestZoom(4);
        TestCameras.settle();
        // Zoom 4 lies within 0..10, but no preview runs, so it is not applied.
        assertEquals(0, camera().getParameters().getZoom());

        manager.requestStop();
        TestCameras.settle();
        assertNull(camera());
    }
}
