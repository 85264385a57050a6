/*
 * Exercises the image maker screen with Robolectric. Its pages come from image paths passed in the
 * intent, a motto bubble is edited, and Save leads on to the share screen. The first test writes
 * two blank PNGs to the cache directory and waits until every pager page holds a drawable and the
 * love motto asset can be read. It then drives thumbnail, motto and bubble taps before Save, and
 * checks the saved files and their DCIM copies. The helpers query the media store, read a motto
 * asset line by line, and tell whether every BubbleContainer page has its picture. waitFor is used
 * wherever a result depends on background work.
 */
package com.uc.videomaker.business.imagemaker;

import static com.uc.videomaker.testing.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.imagemaker.content.bubble.Bubble;
import com.uc.videomaker.business.imagemaker.content.bubble.BubbleContainer;
import com.uc.videomaker.business.share.ShareActivity;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.ui.ViewPagerNoScroll;
import com.uc.videomaker.testing.MediaStoreProvider;
import com.uc.videomaker.testing.Views;
import com.uc.videomaker.utils.files.AssetUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageMakerActivityTest {

    @Test
    public void mottoBubbleEditThenSaveGoesOnToShare() throws Exception {
        // The media store provider and path configuration are set up before the activity is built,
        // because the test later looks for saved files in the media directory and for copies in
        // DCIM and the media store.
        MediaStoreProvider.install();
        PathConfig.init();
        ArrayList<String> images = new ArrayList<>();
        // Two 320x240 RGB images give the maker two pages. Their paths travel in the
        // maker_image_list extra.
        for (int i = 0; i < 2; i++) {
            File file = new File(VideoMakerApplication.getContext().getCacheDir(), "pic" + i + ".png");
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", file);
            images.add(file.getAbsolutePath());
        }
        Intent intent = new Intent(VideoMakerApplication.getContext(), ImageMakerActivity.class)
                .putStringArrayListExtra("maker_image_list", images);
        ImageMakerActivity activity = Robolectric.buildActivity(ImageMakerActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        ViewPagerNoScroll pager = Views.find(root, ViewPagerNoScroll.class);
        // Both conditions are awaited together. The pages decode their pictures in the background,
        // and the motto lines are needed later to check the phrase the editor shows.
        waitFor(() -> loaded(pager) && !lines("love").isEmpty());
        assertEquals(2, pager.getChildCount());
        assertTrue(loaded(pager));

        // The second thumbnail shows the second picture; the love motto goes into its copy bubble.
        Views.find(root, RecyclerView.class).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, pager.getCurrentItem());
        BubbleContainer page = (BubbleContainer) pager.getChildAt(1);
        ((View) Views.findText(root, "love").getParent()).performClick();
        // The page is drawn before it is tapped, so the bubble has been laid out where the tap
        // below aims.
        Views.draw(page);

        // Tapping the bubble (centred, beside its handle) opens the editor on its phrase; the confirmed text replaces it.
        Views.tap(page, (page.getWidth() - Bubble.HANDLE_SIZE) / 2f, (page.getHeight() - Bubble.HANDLE_SIZE) / 2f);
        EditText input = Views.find(root, EditText.class);
        // The assertion message carries the editor's text, so a phrase that is not one of the love
        // lines shows up in the failure.
        assertTrue(input.getText().toString(), lines("love").contains(input.getText().toString()));
        input.setText("Happy birthday");
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        // Advances the main looper by 100 ms so the editor has time to close before the check that
        // no EditText is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(Views.find(root, EditText.class));
        Views.draw(page);
        // Redrawing and tapping again reopens the editor, which must now hold the confirmed text.
        Views.tap(page, (page.getWidth() - Bubble.HANDLE_SIZE) / 2f, (page.getHeight() - Bubble.HANDLE_SIZE) / 2f);
        assertEquals("Happy birthday", Views.find(root, EditText.class).getText().toString());
        // Back only closes the open editor here; the maker screen itself is not left.
        activity.onBackPressed();
        assertNull(Views.find(root, EditText.class));

        Views.findText(root, "Save").performClick();
        // Saving finishes in the background, so the test waits until an activity start has been
        // recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share intent carries one saved path per page, and the loop reads them in page order.
        List<String> saved = share.getStringArrayListExtra("share_image_path_list");
        assertEquals(2, saved.size());
        for (int i = 0; i < 2; i++) {
            File file = new File(saved.get(i));
            // Each saved file sits directly in the media directory. getParent has no trailing
            // slash, so one is added to match getMediaDir.
            assertEquals(PathConfig.getMediaDir(), file.getParent() + "/");
            assertTrue(file.getName(), file.getName().endsWith(".png"));
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // The saved bitmap must be exactly as wide as its page's drawable bounds.
            assertEquals(((BubbleContainer) pager.getChildAt(i)).getDrawable().getBounds().width(), bitmap.getWidth());
            // A copy goes to DCIM and into the media store.
            String copy = PathConfig.getDcimDir() + file.getName();
            // The DCIM copy and its media store row may appear after the share screen has started,
            // so each one is awaited.
            waitFor(() -> inMediaStore(copy));
            assertTrue(copy, new File(copy).exists() && inMediaStore(copy));
        }
    }

    @Test
    public void aThumbnailScrolledIntoViewShowsItsOwnPicture() throws Exception {
        // These paths are never written here; the test only needs the thumbnail list and the pager
        // position.
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            images.add(new File(VideoMakerApplication.getContext().getCacheDir(), "pic" + i + ".png").getPath());
        }
        Intent intent = new Intent(VideoMakerApplication.getContext(), ImageMakerActivity.class)
                .putStringArrayListExtra("maker_image_list", images);
        ImageMakerActivity activity = Robolectric.buildActivity(ImageMakerActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        RecyclerView thumbnails = Views.find(root, RecyclerView.class);
        // Scrolling to the last of the seven thumbnails and idling the looper lays the list out
        // again, so position 0 loses its holder and position 6 is bound.
        thumbnails.scrollToPosition(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 has no view holder, which shows that the list really scrolled.
        assertTrue(thumbnails.findViewHolderForAdapterPosition(0) == null);
        // A thumbnail bound after scrolling must move the pager to its own index, 6.
        thumbnails.findViewHolderForAdapterPosition(6).itemView.performClick();
        assertEquals(6, Views.find(root, ViewPagerNoScroll.class).getCurrentItem());
    }

    @Test
    public void anEmptyImageListIsRefused() {
        Intent intent = new Intent(VideoMakerApplication.getContext(), ImageMakerActivity.class)
                .putStringArrayListExtra("maker_image_list", new ArrayList<String>());
        // fail() throws an AssertionError, which this catch does not take, so a setup that returns
        // normally fails the test. Only a RuntimeException with exactly this message passes.
        try {
            Robolectric.buildActivity(ImageMakerActivity.class, intent).setup();
            fail();
        } catch (RuntimeException e) {
            assertEquals("make image list is empty", e.getMessage());
        }
    }

    /**
     * Queries the external images table for a row whose _data column equals the path. moveToFirst
     * is true only when such a row exists, and the cursor is closed before the result is returned.
     */
    static boolean inMediaStore(String path) {
        Cursor cursor = VideoMakerApplication.getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{path}, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * Reads the lines of the asset motto/<type>; this is the list the editor's phrase is checked
     * against.
     */
    static List<String> lines(String type) {
        return AssetUtils.readAssetLines(VideoMakerApplication.getContext(), "motto/" + type);
    }

    /**
     * Returns true only when the pager has at least one page and every page's BubbleContainer
     * already has a drawable. An empty pager counts as not loaded, so waitFor keeps waiting.
     */
    static boolean loaded(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((BubbleContainer) pager.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return pager.getChildCount() > 0;
    }
}
