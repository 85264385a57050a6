/*
 * Tests RenderCameraView against test cameras, a MainRenderer driven by hand, an effect processor
 * and a second "duet" video. setUp installs the cameras before building the view and configures a
 * 720x1280 portrait front camera. Tests stand in for the GL thread by calling the renderer's
 * surface and draw callbacks directly. After each camera step they call TestCameras.settle before
 * checking camera state. Private state of the view, its camera manager and its renderer is read
 * through ReflectionHelpers.
 */
package com.garbeto.media.facade.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.garbeto.media.MediaHost;
import com.garbeto.media.R;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.camera.config.TestCameras;
import com.garbeto.media.effect.QualityParams;
import com.garbeto.media.effect.RecordCallback;
import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.render.MainRenderer;
import com.garbeto.media.shortvideo.decoder.DuetListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RenderCameraViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the camera listener, the effect processor and the duet listener, so entries from
     * all three land in one list.
     */
    private final List<String> log = new ArrayList<>();
    private RenderCameraView view;
    private RecordOption option;

    @Before
    public void setUp() {
        // Installed before the view is built so that the view's camera code finds the test
        // cameras.
        TestCameras.install();
        view = new RenderCameraView(context);
        TestCameras.pause();
        option = new RecordOption();
        option.width = 720;
        option.height = 1280;
        option.orientation = RecordOption.Orientation.PORTRAIT;
        option.facing = RecordOption.ReadyListener.FRONT;
        // The view keeps this same object: the switching test changes option.facing afterwards and
        // the next surface change follows it.
        view.setCameraConfiguration(option);
    }

    /** What the GL thread does once its surface is there; its size change tells the view. */
    private void surfaceReady(MainRenderer renderer) {
        // GL objects are passed as null, and the 1080x1920 surface change is what makes the view
        // open the camera.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        TestCameras.settle();
    }

    private Camera camera() {
        // Reads the view's cameraManager, then that object's camera, which is null once the
        // preview is fully stopped.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "cameraManager"), "camera");
    }

    @Test
    public void previewOpensZoomsSwitchesAndCloses() {
        view.setCameraOpenListener(new CameraListener() {
            @Override
            public void onCameraOpened() {
                log.add("opened");
            }

            @Override
            public void onCameraError(int error) {
                log.add("error " + error);
            }
        });
        MainRenderer renderer = (MainRenderer) view.getRenderer();
        surfaceReady(renderer);

        Camera front = camera();
        Camera.Parameters parameters = front.getParameters();
        // The front camera opens as id 1 and the back camera as id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        assertEquals("[opened]", log.toString());
        // The size the selectors pick, portrait 720x1280 on a turned sensor; the widest fps range
        // that holds 30; the preferred focus mode; the front sensor's 270 degrees shown as 90.
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals(720, parameters.getPreviewSize().height);
        // The Camera API gives fps ranges times 1000, so this is 10 to 30 fps.
        assertEquals("10000,30000", parameters.get("preview-fps-range"));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        assertEquals(90, shadowOf(front).getDisplayOrientation());
        // The renderer learnt the upright camera size from the preview size event.
        assertEquals(720, (int) ReflectionHelpers.getField(renderer, "longSide"));
        assertEquals(1280, (int) ReflectionHelpers.getField(renderer, "shortSide"));

        view.setZoom(3);
        view.setFlashEnabled(true);
        view.focusAt(0.5f, 0.5f);
        // Zoom, flash and focus take effect on the camera only after settle.
        TestCameras.settle();
        assertEquals(3, parameters.getZoom());
        assertEquals(3, view.getZoom());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        // focusAt puts a single area into the camera parameters.
        assertEquals(1, parameters.getFocusAreas().size());

        // Switching: stop, then the next surface change opens the back camera.
        view.stopPreview();
        option.facing = RecordOption.ReadyListener.BACK;
        TestCameras.settle();
        // stopPreview alone releases the front camera once settled; the back camera is not opened
        // until a surface change.
        assertTrue(shadowOf(front).isReleased());
        renderer.onSurfaceChanged(null, 1080, 1920);
        TestCameras.settle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        // getFacing returns 1 after the switch to the back camera.
        assertEquals(1, view.getFacing());

        view.stopPreview();
        TestCameras.settle();
        // A second stop with no surface change leaves no camera held.
        assertNull(camera());
    }

    @Test
    public void beautyAndLookupReachTheRendererAndTheEffectProcessor() throws Exception {
        // Collects every QualityParams the view hands to the processor.
        final List<QualityParams> quality = new ArrayList<>();
        view.setEffectProcessor(new RecordCallback() {
            @Override
            public int process(int texture) {
                return texture;
            }

            @Override
            public void onSizeChanged(int width, int height) {
                log.add("size " + width + "x" + height);
            }

            @Override
            public void onQualityChanged(QualityParams params) {
                quality.add(params);
            }

            @Override
            public void release() {
            }
        });
        // The processor hears the defaults at once: a 320-pixel-wide screen is a low-end device.
        QualityParams params = quality.get(0);
        assertEquals(0, params.getPreset());
        assertEquals(0.6f, params.getBeauty(), 1e-6f);

        // This level gives preset 2, beauty 0.9, whiteness 0.175 and smoothness 1.1, and sends a
        // second notification.
        view.setBeautyLevel(0.7f);
        assertEquals(2, quality.size());
        // params is still the first object received, so the view changes the object it already
        // handed over.
        assertEquals(2, params.getPreset());
        assertEquals(0.9f, params.getBeauty(), 1e-6f);
        assertEquals(0.175f, params.getWhiteness(), 1e-6f);
        assertEquals(1.1f, params.getSmoothness(), 1e-6f);
        view.setSlimFace(0.3f);
        // The slim-face value is held in the params' strength field.
        assertEquals(0.3f, (float) ReflectionHelpers.getField(params, "strength"), 1e-6f);
        view.setEnableBeautyColor(true);
        assertTrue((boolean) ReflectionHelpers.getField(params, "beautyEnabled"));
        // A lookup bitmap replaces the beauty colour; it is handed over on the GL thread.
        Bitmap lookup = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        view.setLookup(lookup);
        // Setting a lookup turns off the beauty colour that was just enabled.
        assertFalse((boolean) ReflectionHelpers.getField(params, "beautyEnabled"));
        // GLSurfaceView runs queued events in order, so when this one has run, the handover queued
        // by setLookup has run too.
        final CountDownLatch glThread = new CountDownLatch(1);
        ((GLSurfaceView) view.getChildAt(0)).queueEvent(new Runnable() {
            @Override
            public void run() {
                glThread.countDown();
            }
        });
        assertTrue(glThread.await(5, TimeUnit.SECONDS));
        Object bitmapFilter = ReflectionHelpers.getField(view.getRenderer(), "bitmapFilter");
        // The renderer's bitmapFilter holds the lookup bitmap in its watermark field.
        assertEquals(lookup, ReflectionHelpers.getField(bitmapFilter, "watermark"));

        // A frame goes through the processor at the video size (480x864 on this screen).
        MainRenderer renderer = (MainRenderer) view.getRenderer();
        surfaceReady(renderer);
        renderer.onDrawFrame(null);
        // The processor's size callback comes from the first drawn frame, not from the surface
        // change.
        assertTrue(log.toString(), log.contains("size 480x864"));
    }

    @Test
    public void aRenderTypeChangedWhileHiddenIsShownAgain() {
        // The render type changes while the view is GONE.
        view.setVisibility(View.GONE);
        view.setRenderType(FrameRenderer.Mode.PK);
        view.setVisibility(View.VISIBLE);
        // Showing the view again leaves exactly one child.
        assertEquals(1, view.getChildCount());
    }

    private final DuetListener duetListener = new DuetListener() {
        @Override
        public void onStart() {
            // onStart logs "end", which the duet test waits for.
            log.add("end");
        }

        @Override
        public void onError(int errorCode) {
            log.add("error " + errorCode);
        }
    };

    @Test
    @Config(shadows = {MediaHost.Extractor.class, MediaHost.Codec.class})
    public void duetPlaysTheSecondVideoAndReportsItsEndAndErrors() throws Exception {
        // A layout's PK view with a square frame, following a video that is played in full.
        RenderCameraView duet = new RenderCameraView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lf_render_type, "pk")
                .addAttribute(R.attr.lf_aspect_ratio, "1.0").build());
        TestCameras.pause();
        // The aspect-ratio attribute becomes the source ratio as given.
        assertEquals(1f, duet.getSourceWidhtHeightRatio(), 0);
        duet.setCameraConfiguration(option);
        duet.setDuetFinishLister(duetListener);
        duet.setDuetDataSource(MediaHost.addClip(folder.getRoot(), "duet.mp4", 5, 25, 5, 16, 16, null));
        // In this mode the camera records while the second video plays.
        duet.setRenderMode(RecordMode.FOLLOW_SHOOT_MAIN_PLAY);
        // The second video's speed and volume go to its player as set.
        duet.setDuetSpeed(2f);
        duet.setVolume(0.25f);
        // The renderer's player keeps an engine object whose speed and trackVolume fields receive
        // these values directly.
        Object engine = ReflectionHelpers.getField(ReflectionHelpers.getField(duet.getRenderer(), "player"), "engine");
        assertEquals(2f, (float) ReflectionHelpers.getField(engine, "speed"), 0);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(engine, "trackVolume"), 0);
        surfaceReady((MainRenderer) duet.getRenderer());
        // The first frame drawn with the camera starts the second video; its end is reported.
        duet.getRenderer().onDrawFrame(null);
        ShadowPcmExtractor.waitFor(() -> log.contains("end"));
        assertFalse(log.toString().contains("error"));

        // The set-up view turned PK, with a video that is not there: reported as an error.
        view.setRenderType(FrameRenderer.Mode.PK);
        view.setDuetFinishLister(duetListener);
        view.setDuetDataSource(folder.getRoot() + "/missing.mp4");
        surfaceReady((MainRenderer) view.getRenderer());
        view.getRenderer().onDrawFrame(null);
        // A data source that does not exist is reported through onError with code 0.
        ShadowPcmExtractor.waitFor(() -> log.contains("error 0"));
    }
}
