/*
 * Drives MainActivity's three tabs against a local server seeded with MainScreen's data: the home
 * feed, the status categories with their paged templates, and the personal list of saved works.
 * The tests follow clicks into the template, image select, work play, settings and profile screens
 * by reading the intents that were started. Error, empty and reload paths are reached by stopping
 * the server or serving empty answers. MainScreen's helpers find the views and texts on screen and
 * wait for them, since the data arrives in the background.
 */
package com.uc.videomaker.business.main;

import static com.uc.videomaker.business.main.MainScreen.shown;
import static com.uc.videomaker.business.main.MainScreen.shownText;
import static com.uc.videomaker.business.main.MainScreen.texts;
import static com.uc.videomaker.business.main.MainScreen.waitFor;
import static com.uc.videomaker.business.main.MainScreen.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.videomaker.business.editprofile.ProfileEditActivity;
import com.uc.videomaker.business.imgselect.ImageSelectActivity;
import com.uc.videomaker.business.main.home.item.CoverItem;
import com.uc.videomaker.business.main.home.item.StatusEntranceItem;
import com.uc.videomaker.business.main.home.state.HomeErrorView;
import com.uc.videomaker.business.main.personal.PersonalView;
import com.uc.videomaker.business.main.personal.PersonalWorkItemView;
import com.uc.videomaker.business.main.status.classify.TemplateItemView;
import com.uc.videomaker.business.setting.SettingActivity;
import com.uc.videomaker.business.template.TemplateActivity;
import com.uc.videomaker.business.workplay.WorkPlayActivity;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.ui.DefaultEmptyView;
import com.uc.videomaker.common.ui.DefaultErrorView;
import com.uc.videomaker.utils.permission.PermissionGroups;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The status tab's texts on the server's data: Love's templates, then the category tabs. */
    private static final String[] STATUS_TAB = {"love-heart", "Hot", "Start Making", "love-rose", "Hot",
            "Start Making", "love-moon", "love-kiss", "Love", "Festival"};

    /**
     * Gives emptyAnswersShowTheEmptyViews a fresh folder for its own server data; JUnit removes it
     * after the test.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // A server is started for every test, and tests that need failures stop it themselves.
        server = MainScreen.startServer(MainScreen.serverData());
        // The app's start sets its folders in the background; the tests look for files in them.
        waitFor(() -> !PathConfig.getBaseFileDir().isEmpty());
    }

    @After
    public void stopServer() {
        MainScreen.stopServer(server);
    }

    @Test
    public void homeTabShowsTheFeedAndOpensTemplatesAndImageSelect() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        waitFor(() -> shownText(window, "Love status for today"));
        // The first eight texts are the card's title and its more link, then two template covers,
        // each with its name, a second label and Start Making.
        assertEquals(Arrays.asList("Love status for today", "more", "love-heart", "0'3", "Start Making",
                "love-rose", "0'3", "Start Making"), texts(window).subList(0, 8));
        assertEquals(4, shown(window, CoverItem.class, null).size());
        // A shown cover fetches its template's replace image, which the template screen then gets.
        File replace = new File(PathConfig.getTemplateDir("love-heart"), "love-heart_replace.png");
        waitFor(() -> replace.length() > 0);

        // The first cover opens the template screen. The intent carries the downloaded replace
        // image, the category, the template name and the zip URL on the local server.
        shown(window, CoverItem.class, null).get(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(replace.getPath(), intent.getStringExtra("replace_image_path"));
        assertEquals("Love", intent.getStringExtra("classify_name"));
        assertEquals("love-heart", intent.getStringExtra("template_name"));
        assertEquals(server.getUrl() + "/files/template/love-heart.zip", intent.getStringExtra("template_res_url"));

        // The entrance is clicked only after storage permission is granted, and it must then start
        // image select.
        shadowOf(activity.getApplication()).grantPermissions(PermissionGroups.STORAGE_PERMISSIONS);
        shown(window, StatusEntranceItem.class, null).get(0).performClick();
        assertEquals(ImageSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The card's "more" opens the status tab.
        ((View) shownText(window, "more").getParent()).performClick();
        waitForTexts(window, STATUS_TAB);
    }

    @Test
    public void statusTabPagesEachCategoryFromTheServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        clickTab(window, 1);
        waitForTexts(window, STATUS_TAB);
        // Page 1 holds 3 of Love's 4 templates; the grid asks for page 2, whose next is 0, and then no more.
        RecyclerView grid = shown(window, RecyclerView.class, null).get(0);
        waitFor(() -> grid.getAdapter().getItemCount() == 5);
        // Two more simulated seconds must load nothing further, so the count stays at 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, grid.getAdapter().getItemCount());

        // Picking Festival swaps in that category's templates. The first cell's Start Making then
        // opens the template screen with the Festival names and no replace image.
        shownText(window, "Festival").performClick();
        waitForTexts(window, "festival-lamp", "New", "Start Making", "festival-star", "Start Making", "Love", "Festival");
        TemplateItemView cell = shown(window, TemplateItemView.class, null).get(0);
        shownText(cell, "Start Making").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Festival", intent.getStringExtra("classify_name"));
        assertEquals("festival-lamp", intent.getStringExtra("template_name"));
        assertEquals(server.getUrl() + "/files/template/festival-lamp.zip", intent.getStringExtra("template_res_url"));
        assertNull(intent.getStringExtra("replace_image_path"));
    }

    @Test
    public void statusTabShownAgainStillSwitchesCategory() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        clickTab(window, 1);
        waitForTexts(window, STATUS_TAB);
        // Goes back to the home tab and waits for its card before showing the status tab again.
        clickTab(window, 0);
        waitFor(window, () -> shownText(window, "Love status for today"));
        // Showing the tab again loads the same titles again.
        clickTab(window, 1);
        waitForTexts(window, STATUS_TAB);
        shownText(window, "Festival").performClick();
        waitForTexts(window, "festival-lamp", "New", "Start Making", "festival-star", "Start Making", "Love", "Festival");
    }

    @Test
    public void personalTabListsAVideoWhoseNameHasNoSize() throws Exception {
        // A one-byte file named clip.mp4, with none of the size fields in its name, must still be
        // listed as one work.
        Files.write(new File(PathConfig.getMediaDir(), "clip.mp4").toPath(), new byte[]{1});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        clickTab(window, 2);
        waitForTexts(window, "HiStatusGuest", "Local");
        assertEquals(1, shown(window, PersonalWorkItemView.class, null).size());
    }

    @Test
    public void personalTabListsWorksAndOpensWorkPlaySettingsAndProfile() throws Exception {
        File media = new File(PathConfig.getMediaDir());
        // The video's name carries the width and height the work screen receives. notes.txt is not
        // a work and must not be listed.
        File video = new File(media, "rose_720x1280_3000_20240101.mp4");
        File image = new File(media, "card_20240102.png");
        Files.write(video.toPath(), new byte[]{1});
        Files.write(image.toPath(), new byte[]{1});
        Files.write(new File(media, "notes.txt").toPath(), new byte[]{1});
        video.setLastModified(1000000L);
        image.setLastModified(2000000L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        clickTab(window, 2);
        // Newest first: the image, then the video with its duration.
        waitForTexts(window, "HiStatusGuest", "Local", "00'03\"");
        List<PersonalWorkItemView> works = shown(window, PersonalWorkItemView.class, null);
        assertEquals(2, works.size());
        works.get(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkPlayActivity.class.getName(), intent.getComponent().getClassName());
        // The video has work type 1, and its width 720 and height 1280 come from its file name.
        // The image at index 0 has type 0.
        assertEquals(1, intent.getIntExtra("personal_work_type", -1));
        assertEquals(720, intent.getIntExtra("work_width", 0));
        assertEquals(1280, intent.getIntExtra("work_height", 0));
        assertEquals(video.getPath(), intent.getStringExtra("work_file_path"));
        works.get(0).performClick();
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("personal_work_type", -1));

        // The top bar is the personal view's first child, and its first child opens settings. The
        // nickname text opens the profile editor.
        ViewGroup topBar = (ViewGroup) shown(window, PersonalView.class, null).get(0).getChildAt(0);
        topBar.getChildAt(0).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shownText(window, "HiStatusGuest").performClick();
        assertEquals(ProfileEditActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personalTabWithoutWorksLeadsToTheTemplates() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        clickTab(window, 2);
        waitForTexts(window, "HiStatusGuest", "Local", "you have't make any video", "See More Template");
        // With no works, the list shows the empty message and a link that switches to the status
        // tab.
        shownText(window, "See More Template").performClick();
        waitForTexts(window, STATUS_TAB);
    }

    @Test
    public void failedFeedShowsTheErrorViewUntilReload() throws Exception {
        // The server is stopped before the activity starts, so the first feed request fails. A new
        // server then lets Reload bring the feed back.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        waitFor(() -> shown(window, HomeErrorView.class, null).size() == 1);
        server = MainScreen.startServer(MainScreen.serverData());
        shownText(window, "Reload").performClick();
        waitFor(() -> shownText(window, "Love status for today"));
    }

    @Test
    public void failedStatusAnswersShowTheDefaultCategoryAndErrorViewUntilReload() throws Exception {
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        clickTab(window, 1);
        // Failed answers still leave the default Hot category tab on screen, beside the error view
        // and its Reload.
        waitForTexts(window, "An Exception occurred", "Reload", "Hot");
        assertEquals(1, shown(window, DefaultErrorView.class, null).size());
        server = MainScreen.startServer(MainScreen.serverData());
        shownText(window, "Reload").performClick();
        // After Reload, the awaited texts end with Hot, where a normal start shows the Love and
        // Festival tabs.
        waitForTexts(window, "love-heart", "Hot", "Start Making", "love-rose", "Hot", "Start Making", "love-moon",
                "love-kiss", "Hot");
    }

    @Test
    public void emptyAnswersShowTheEmptyViews() throws Exception {
        // The feed and templates answer with empty JSON arrays while the categories keep the
        // normal data, and a new server is started on this folder.
        File data = temporary.newFolder();
        Files.write(new File(data, "feed.json").toPath(), "[]".getBytes());
        Files.write(new File(data, "templates.json").toPath(), "[]".getBytes());
        Files.copy(new File(MainScreen.serverData(), "categories.json").toPath(), new File(data, "categories.json").toPath());
        server.stop();
        server = MainScreen.startServer(data);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        // An empty feed is reported as an error, and a retry ends in the error again, not in loading.
        waitFor(() -> shown(window, HomeErrorView.class, null).size() == 1);
        shownText(window, "Reload").performClick();
        waitFor(() -> shown(window, HomeErrorView.class, null).size() == 1);
        clickTab(window, 1);
        // The status tab then shows the Love and Festival tabs, with the empty view below them.
        waitForTexts(window, "An Exception occurred", "Reload", "Love", "Festival");
        assertEquals(1, shown(window, DefaultEmptyView.class, null).size());
    }

    @Test
    public void backIsConsumedOnceThenFinishes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first Back only shows the exit prompt.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // A press more than 2 s (of the wall clock) after the prompt prompts again.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // A Back right after a prompt finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Tabs sit in MainView's second child, and each tab's first child takes the click. Index 0, 1
     * and 2 are the home, status and personal tabs as these tests use them.
     */
    private static void clickTab(View window, int index) {
        ViewGroup tabs = (ViewGroup) shown(window, MainView.class, null).get(0).getChildAt(1);
        ((ViewGroup) tabs.getChildAt(index)).getChildAt(0).performClick();
    }
}
