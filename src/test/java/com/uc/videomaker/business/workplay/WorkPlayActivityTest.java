/*
 * Drives the work playback screen under Robolectric. Each test writes a work file, launches the
 * screen with its type, size and path extras, and then reads the content view. The content's first
 * child is the media view and its last child is the column of action buttons. The tests cover
 * sharing an image, sizing and deleting a video, the delete dialog's text size, pausing and
 * resuming a video around that dialog, and sharing a file that does not exist.
 */
package com.uc.videomaker.business.workplay;

import static com.uc.videomaker.testing.Background.waitFor;
import static com.uc.videomaker.testing.SharedFiles.assertShareIntent;
import static com.uc.videomaker.testing.SharedFiles.writeWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.uc.videomaker.R;
import com.uc.videomaker.testing.Views;
import com.uc.videomaker.utils.screen.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkPlayActivityTest {

    /** The screen as ActivityLauncher.openWorkPlay starts it. */
    private static Activity open(int type, int width, int height, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkPlayActivity.class);
        intent.putExtra("personal_work_type", type);
        intent.putExtra("work_width", width);
        intent.putExtra("work_height", height);
        intent.putExtra("work_file_path", path);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        return Robolectric.buildActivity(WorkPlayActivity.class, intent).setup().get();
    }

    /** WhatsApp, more and delete, from the top. */
    private static void clickAction(Activity activity, int index) {
        // Buttons are picked by position in the last child of the content view, so reordering them
        // in the layout changes what each index clicks.
        ViewGroup view = Views.content(activity);
        ((ViewGroup) view.getChildAt(view.getChildCount() - 1)).getChildAt(index).performClick();
    }

    @Test
    public void imageWorkSharesToWhatsApp() throws Exception {
        String path = writeWork("histatus_1.png", "image bytes");
        // Type 0 is shown as a picture, which the ImageView check confirms.
        Activity activity = open(0, 720, 1280, path);
        assertTrue(Views.content(activity).getChildAt(0) instanceof ImageView);

        clickAction(activity, 0);

        // getNextStartedActivity pops the intent the click started. assertShareIntent then checks
        // its MIME type, target package and shared file contents.
        assertShareIntent(activity, shadowOf(activity).getNextStartedActivity(), "image/*", "com.whatsapp",
                "image bytes");
    }

    @Test
    public void videoWorkOpensWithItsSizeAndDeleteRemovesItAfterConfirming() throws Exception {
        File work = new File(writeWork("t_720x1280_15000_1.mp4", "video bytes"));
        Activity activity = open(1, 720, 1280, work.getPath());
        VideoView video = (VideoView) Views.content(activity).getChildAt(0);
        // The video fills the screen width and its height keeps the work's aspect. With 720x1280
        // on a 1080-px-wide screen, 1280 * 1080 / 720 = 1920. Multiplying before dividing matters
        // here, since 1280 / 720 alone would truncate to 1.
        assertEquals(1280 * ScreenUtils.getScreenWidth() / 720, video.getLayoutParams().height);

        clickAction(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Before confirming, the dialog is up, the file is untouched and the screen is still open,
        // so nothing is deleted until the yes button is pressed.
        assertTrue(dialog.isShowing() && work.exists() && !activity.isFinishing());
        dialog.findViewById(R.id.first_line_yes_button).performClick();

        assertTrue(activity.isFinishing());
        // The file disappears some time after the click, so the test polls (running the main
        // looper) for up to 10 s instead of checking at once.
        waitFor(() -> !work.exists());
        assertFalse(work.exists());
    }

    @Test
    public void deleteDialogButtonsKeepTheLayoutTextSize() throws Exception {
        Activity activity = open(0, 720, 1280, writeWork("histatus_2.png", "image bytes"));

        clickAction(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();

        float size = ((TextView) dialog.findViewById(R.id.first_line_no_button)).getTextSize();
        // A delta of 0 requires both buttons' sizes to match exactly.
        assertEquals(size, ((TextView) dialog.findViewById(R.id.first_line_yes_button)).getTextSize(), 0f);
    }

    @Test
    public void videoPlaysOnWhenTheDeleteDialogIsCancelled() throws Exception {
        File work = new File(writeWork("t_720x1280_15000_1.mp4", "video bytes"));
        Activity activity = open(1, 720, 1280, work.getPath());
        VideoView video = (VideoView) Views.content(activity).getChildAt(0);
        // Moves the main looper's clock on by 200 ms, running anything due in that time, before
        // checking that playback has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        clickAction(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Runs pending main-thread work so that the pause caused by opening the dialog has taken
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        // Back cancels the dialog.
        dialog.cancel();
        // Runs the work queued by the cancel, after which playback must be back in START.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void sharingAMissingWorkShowsWhyAndStartsNothing() {
        // The path points at nothing, so the share action (index 1) must show a toast and start no
        // activity.
        Activity activity = open(0, 720, 1280, "/no/such/work.png");

        clickAction(activity, 1);

        assertEquals("share file not exist", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
