/*
 * Drives the image picker against a test media store filled with camera pictures, with storage
 * permission granted. The tests check the cap of seven selected pictures and the preview toggle
 * that unselects a picture. They also check the Next button's guard, the list Next passes to the
 * maker, and that deleting from the selected strip unchecks the grid, even for a cell scrolled out
 * of view. The helpers wait until the grid shows cells, take a cell's check mark as its second
 * child, and tap views at fractions of their size in screen coordinates.
 */
package com.uc.videomaker.business.imgselect;

import static com.uc.videomaker.testing.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.imagemaker.ImageMakerActivity;
import com.uc.videomaker.business.imgselect.preview.ImagePreviewContainer;
import com.uc.videomaker.testing.MediaStoreProvider;
import com.uc.videomaker.testing.Views;
import com.uc.videomaker.utils.permission.PermissionGroups;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {
    /**
     * Paths of the eight pictures added in setup, in the order addCameraImages returns them. The
     * expected maker list is built from the first seven.
     */
    private final List<String> images = new ArrayList<>();

    /** Eight camera-roll pictures, newest first in the media store. */
    @Before
    public void insertImages() throws Exception {
        MediaStoreProvider.install();
        // Permission is granted before any activity is built, since the picker reads the pictures
        // from storage.
        shadowOf(VideoMakerApplication.getInstance()).grantPermissions(PermissionGroups.STORAGE_PERMISSIONS);
        images.addAll(MediaStoreProvider.addCameraImages(8, 64, 64));
    }

    @Test
    public void selectUpToSevenPreviewAndOpenTheMaker() throws Exception {
        ActivityController<ImageSelectActivity> controller = Robolectric.buildActivity(ImageSelectActivity.class).setup();
        ImageSelectActivity activity = controller.get();
        RecyclerView grid = waitForGrid(activity);
        assertEquals(8, grid.getAdapter().getItemCount());
        RecyclerView strip = findStrip(activity.getWindow().getDecorView());

        // All eight check marks are tapped. The eighth is refused with a toast, which leaves seven
        // pictures in the strip and cell 7 unchecked.
        for (int i = 0; i < 8; i++) {
            tapCheckMark(grid, i);
        }
        assertEquals("can't select any more", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(7, strip.getAdapter().getItemCount());
        assertFalse(checkMark(grid, 7).isSelected());

        // Tapping the picture previews it; its toggle takes the picture out of the grid and the strip.
        tap(grid.findViewHolderForAdapterPosition(2).itemView, 0.25f, 0.75f);
        ImagePreviewContainer preview = Views.find(activity.getWindow().getDecorView(), ImagePreviewContainer.class);
        assertNotNull(preview);
        assertTrue(preview.getChildAt(1).isSelected());
        preview.getChildAt(1).performClick();
        assertFalse(checkMark(grid, 2).isSelected());
        assertEquals(6, strip.getAdapter().getItemCount());
        // Back closes only the preview; the picker stays open.
        activity.onBackPressed();
        assertNull(Views.find(activity.getWindow().getDecorView(), ImagePreviewContainer.class));
        assertFalse(activity.isFinishing());

        Views.findText(activity.getWindow().getDecorView(), "Next").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageMakerActivity.class.getName(), next.getComponent().getClassName());
        // The expected list is the first seven pictures in grid order with the unselected one at
        // index 2 removed.
        List<String> expected = new ArrayList<>(images.subList(0, 7));
        expected.remove(2);
        assertEquals(expected, next.getStringArrayListExtra("maker_image_list"));
    }

    @Test
    public void nextNeedsAPictureAndTheStripsDeleteUnchecksTheGrid() throws Exception {
        ImageSelectActivity activity = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
        RecyclerView grid = waitForGrid(activity);
        // With nothing selected, Next shows a toast and starts no activity.
        Views.findText(activity.getWindow().getDecorView(), "Next").performClick();
        assertEquals("choose at lease 1 picture", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        tapCheckMark(grid, 0);
        tapCheckMark(grid, 1);
        RecyclerView strip = findStrip(activity.getWindow().getDecorView());
        ((ViewGroup) strip.findViewHolderForAdapterPosition(0).itemView).getChildAt(1).performClick();
        assertFalse(checkMark(grid, 0).isSelected());
        assertTrue(checkMark(grid, 1).isSelected());
        assertEquals(1, strip.getAdapter().getItemCount());
    }

    @Test
    public void theStripsDeleteUnchecksAPictureScrolledOffTheGrid() throws Exception {
        // Forty more pictures make the grid long enough that cell 0 scrolls out and loses its view
        // holder.
        MediaStoreProvider.addCameraImages(40, 64, 64);
        ImageSelectActivity activity = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
        RecyclerView grid = waitForGrid(activity);
        tapCheckMark(grid, 0);
        scrollTo(grid, grid.getAdapter().getItemCount() - 1);
        assertNull(grid.findViewHolderForAdapterPosition(0));

        RecyclerView strip = findStrip(activity.getWindow().getDecorView());
        ((ViewGroup) strip.findViewHolderForAdapterPosition(0).itemView).getChildAt(1).performClick();
        // Scrolling back rebinds cell 0, which must show as unchecked even though the delete
        // happened while it had no view.
        scrollTo(grid, 0);
        assertFalse(checkMark(grid, 0).isSelected());
    }

    /**
     * scrollToPosition only requests a layout. Measuring and laying out the grid at its current
     * size runs that layout at once, so holders are bound before the next check.
     */
    private static void scrollTo(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
    }

    /**
     * Waits until the grid exists, its adapter has items and it has laid out child views, then
     * looks the grid up again to return it.
     */
    static RecyclerView waitForGrid(ImageSelectActivity activity) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        waitFor(() -> {
            RecyclerView grid = Views.find(root, RecyclerView.class);
            return grid != null && grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0;
        });
        return Views.find(root, RecyclerView.class);
    }

    /**
     * The check mark is the item view's second child. A position with no bound holder ends in a
     * NullPointerException here.
     */
    static View checkMark(RecyclerView grid, int position) {
        return ((ViewGroup) grid.findViewHolderForAdapterPosition(position).itemView).getChildAt(1);
    }

    /**
     * Turns the check mark's centre into fractions of the item's size: its on-screen offset from
     * the item's top-left corner, plus half its size, divided by the item's width or height. For
     * example, a 20 px mark at offset 80 in a 100 px item gives (80 + 10) / 100 = 0.9.
     */
    static void tapCheckMark(RecyclerView grid, int position) {
        View check = checkMark(grid, position);
        int[] location = new int[2];
        check.getLocationOnScreen(location);
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        int[] itemLocation = new int[2];
        item.getLocationOnScreen(itemLocation);
        tap(item, (location[0] - itemLocation[0] + check.getWidth() / 2f) / item.getWidth(),
                (location[1] - itemLocation[1] + check.getHeight() / 2f) / item.getHeight());
    }

    /** A tap at a fraction of the view's size, with screen coordinates as the grid cell reads them. */
    static void tap(View view, float fx, float fy) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = location[0] + view.getWidth() * fx;
        float y = location[1] + view.getHeight() * fy;
        Views.tap(view, x, y);
    }

    static RecyclerView findStrip(View root) {
        return Views.find(root, RecyclerView.class, list -> list.getLayoutManager() instanceof LinearLayoutManager);
    }
}
