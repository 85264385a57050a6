/*
 * Drives the share screen through the app's launcher calls, with work files written by writeWork
 * and target apps made present only by registering their packages with Robolectric's package
 * manager. A tap on the panel either starts a share Intent, which assertShareIntent checks for
 * type, target package and the shared file's bytes, or shows a toast when the target package is
 * absent. The other cases check that the image page shown is the one shared, and that the title
 * bar's home button finishes only the share screen.
 */
package com.uc.videomaker.business.share;

import static com.uc.videomaker.testing.Background.finishedTasks;
import static com.uc.videomaker.testing.Background.waitFor;
import static com.uc.videomaker.testing.SharedFiles.assertShareIntent;
import static com.uc.videomaker.testing.SharedFiles.writeWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.business.main.MainActivity;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.testing.Screens;
import com.uc.videomaker.testing.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Registers a PackageInfo holding only a package name for each entry; the difference between
     * videoGoesToEachPlatform and anAppNotInstalledIsNamedAndNothingStarts shows this is what the
     * share screen checks before starting an Intent.
     */
    private static void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** A tap on the panel: the WhatsApp button, or the n-th icon below it (Facebook, Twitter, Instagram, more). */
    private static void tap(Activity activity, int icon) {
        ViewGroup screen = Views.content(activity);
        ViewGroup panel = (ViewGroup) screen.getChildAt(2);
        // The panel is the content view's third child; with a negative icon its first child is
        // tapped, otherwise the icon row is its second child, so tap(activity, 3) hits the fourth
        // icon of that row.
        View button = icon < 0 ? panel.getChildAt(0) : ((ViewGroup) panel.getChildAt(1)).getChildAt(icon);
        Views.click(button);
    }

    @Test
    public void videoGoesToEachPlatform() throws Exception {
        final String video = writeWork("t_720x1280_15000_1.mp4", "video bytes");
        // The loop index i is used both as the icon index for tap and as the expected package, so
        // the null last entry means no target package is expected for that icon.
        String[] apps = {"com.facebook.katana", "com.twitter.android", "com.instagram.android", null};
        // Only the non-null names plus the package behind the large button are installed.
        install("com.whatsapp", apps[0], apps[1], apps[2]);
        Activity activity = Screens.open(ShareActivity.class, from -> ActivityLauncher.openShareVideo(from, video)).get();

        // -1 selects the large button rather than an icon.
        tap(activity, -1);
        assertShareIntent(activity, shadowOf(activity).getNextStartedActivity(), "video/*", "com.whatsapp",
                "video bytes");
        for (int i = 0; i < apps.length; i++) {
            tap(activity, i);
            assertShareIntent(activity, shadowOf(activity).getNextStartedActivity(), "video/*", apps[i],
                    "video bytes");
        }
    }

    @Test
    public void imagesShareThePageShown() throws Exception {
        final String first = writeWork("histatus_1.png", "first");
        final String second = writeWork("histatus_2.png", "second");
        install("com.whatsapp");
        Activity activity = Screens.open(ShareActivity.class, from -> ActivityLauncher.openShareImages(from,
                new ArrayList<>(Arrays.asList(first, second)))).get();
        ViewGroup screen = Views.content(activity);
        ((ViewPager) ((ViewGroup) screen.getChildAt(1)).getChildAt(0)).setCurrentItem(1);

        tap(activity, -1);

        assertShareIntent(activity, shadowOf(activity).getNextStartedActivity(), "image/*", "com.whatsapp", "second");
    }

    @Test
    public void anAppNotInstalledIsNamedAndNothingStarts() throws Exception {
        final String video = writeWork("t_720x1280_15000_1.mp4", "video bytes");
        Activity activity = Screens.open(ShareActivity.class, from -> ActivityLauncher.openShareVideo(from, video)).get();

        // Nothing is installed in this test, so icon 1 yields a toast with its name and no started
        // Intent.
        tap(activity, 1);

        assertEquals("twitter not install", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void homeFinishesAllButTheMainScreen() throws Exception {
        // MainActivity is built only once the background task named all_application_init_task has
        // finished.
        waitFor(() -> finishedTasks().contains("all_application_init_task"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final String video = writeWork("t_720x1280_15000_1.mp4", "video bytes");
        Activity share = Screens.open(ShareActivity.class, from -> ActivityLauncher.openShareVideo(from, video)).get();
        ViewGroup screen = Views.content(share);
        ViewGroup titleBar = (ViewGroup) screen.getChildAt(0);

        // The title bar's third child is the home button; after its click the share screen is
        // finishing while the MainActivity built earlier is not.
        titleBar.getChildAt(2).performClick();

        assertTrue(share.isFinishing());
        assertFalse(main.isFinishing());
    }
}
