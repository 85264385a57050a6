/*
 * Drives CoverFrameView inside a Robolectric activity, with clips served by ShadowPcmExtractor and
 * a shadow GLSurfaceView that runs every renderer call on one background thread. show builds the
 * view at 360x270 with the Choreographer paused. The tests then advance the main looper one frame
 * delay at a time through waitFrames until a condition holds. One test seeks, then reads three
 * bitmaps across the rest of the clip. The other checks that a clip rotated by 90 degrees is
 * fitted and centred by its turned size.
 */
package com.garbeto.media.facade.frame;

import static com.garbeto.media.ShadowPcmExtractor.addClip;
import static com.garbeto.media.ShadowPcmExtractor.passThroughAac;
import static com.garbeto.media.ShadowPcmExtractor.pcm;
import static com.garbeto.media.ShadowPcmExtractor.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garbeto.media.ShadowPcmExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPcmExtractor.class, CoverFrameViewTest.ShadowGlThread.class})
public class CoverFrameViewTest {

    /**
     * The GL thread a device's GLSurfaceView runs: one thread that calls the renderer, here with
     * nothing behind GLES.
     */
    @Implements(GLSurfaceView.class)
    public static class ShadowGlThread extends ShadowSurfaceView {
        /**
         * One thread keeps renderer calls in the order they were queued: surface creation and size
         * before any draw, as on a device's GL thread.
         */
        private final ExecutorService thread = Executors.newSingleThreadExecutor();
        private GLSurfaceView.Renderer renderer;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
        }

        /**
         * The render mode is ignored; a frame is drawn only when requestRender queues one.
         */
        @Implementation
        protected void setRenderMode(int mode) {
        }

        @Implementation
        protected void requestRender() {
            // The draw is queued, not run here, so it follows any surface setup already queued;
            // setRenderer must have been called first.
            thread.execute(() -> renderer.onDrawFrame(null));
        }

        /**
         * Queues onSurfaceCreated and then onSurfaceChanged with the given size, passing null GL
         * objects since nothing backs GLES here.
         */
        void surfaceReady(int width, int height) {
            thread.execute(() -> {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, width, height);
            });
        }
    }

    /** Runs the main thread frame by frame until done holds; fails after 10 s. */
    private static void waitFrames(BooleanSupplier done) throws InterruptedException {
        // Each poll advances the main looper by one Choreographer frame delay, so frame callbacks
        // and posted work run between checks.
        waitFor(done, () -> shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()));
    }

    /** The view showing clip in an activity, 360x270, after one frame. */
    private static CoverFrameView show(String clip) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view lays itself out again on every layout, so frames advance only when asked.
        ShadowChoreographer.setPaused(true);
        CoverFrameView view = new CoverFrameView(activity);
        view.setDataSource(clip);
        activity.setContentView(view, new ViewGroup.LayoutParams(360, 270));
        // One frame lets the activity attach and lay out the view at 360x270 before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        return view;
    }

    @Test
    public void aSeekShowsTheFrameAndReadsHandBackBitmapsOfTheViewsSize() throws Exception {
        passThroughAac();
        CoverFrameView view = show(addClip("cover", 320, 240, 25, 50, 8000, pcm(16000, 1, i -> 0)));
        boolean[] ready = new boolean[1];
        view.setOnSurfaceListener(new CoverFrameView.SurfaceListener() {
            @Override public void onReady() {
                ready[0] = true;
            }
            @Override public void onSizeChanged(int w, int h) { }
        });
        GLSurfaceView glView = (GLSurfaceView) view.getChildAt(0);
        ((ShadowGlThread) Shadow.extract(glView)).surfaceReady(360, 270);
        waitFrames(() -> ready[0]);

        view.seekTo(1200);
        // The seek completes on later frames, so the test waits until getTime reports 1200.
        waitFrames(() -> view.getTime() == 1200);

        List<Bitmap> bitmaps = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // A start of 1000000 microseconds is 1 s and 3 frames are wanted: from 1000 ms to the 2000
        // ms end in (2000 - 1000) / (3 - 1) = 500 ms steps gives 1000, 1500 and 2000.
        view.readFrames(1000000, 3, view.getWidth(), view.getHeight(), (bitmap, time, index) -> {
            // The callback may run off the main thread, so both lists are filled and read under
            // the bitmaps lock.
            synchronized (bitmaps) {
                bitmaps.add(bitmap);
                times.add(time);
            }
        });
        waitFrames(() -> {
            synchronized (bitmaps) {
                return bitmaps.size() == 3;
            }
        });
        // From 1 s to the end (2 s) in even steps, each bitmap the view's size.
        assertEquals(List.of(1000L, 1500L, 2000L), times);
        // The requested size is the view's 360x270, not the clip's 320x240, and every bitmap must
        // match it.
        for (Bitmap bitmap : bitmaps) {
            assertEquals(360, bitmap.getWidth());
            assertEquals(270, bitmap.getHeight());
        }
    }

    @Test
    public void aQuarterTurnedVideoIsFittedAtItsShownSize() throws Exception {
        String clip = addClip("turned", 320, 240, 25, 5, 8000, pcm(1600, 1, i -> 0));
        // A rotation of 90 makes the shown size 240x320.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        CoverFrameView view = show(clip);
        // Shown 240x320, fitted inside 360x270: 202x270, centred.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getChildAt(0).getLayoutParams();
        // The scale is min(360 / 240, 270 / 320) = 0.84375, so 240x320 becomes 202.5x270 and the
        // width is 202; the left margin is (360 - 202) / 2 = 79.
        assertEquals(202, params.width);
        assertEquals(270, params.height);
        assertEquals(79, params.leftMargin);
    }
}
