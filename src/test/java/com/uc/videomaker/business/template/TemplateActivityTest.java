/*
 * Runs the template screen under Robolectric against a local server that serves template zips,
 * with the media extractor, codec, muxer and audio output shadowed so preview and export can run
 * in the JVM. Before each test the server starts, the app's base folder is awaited and storage
 * permissions are granted; after it the server stops. The helpers open the screen through
 * ActivityLauncher, wait until a template is unpacked, pick a camera-roll picture for a slot and
 * run the crop screen on the Intent that pick started. The tests cover download and reuse, the
 * preview's play state, failed downloads, replacing a slot with restoring of the config, a
 * cancelled crop, and export to the share screen.
 */
package com.uc.videomaker.business.template;

import static com.uc.videomaker.business.main.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elverix.falcon2.DefaultFalconTest;
import com.garbeto.media.MediaHost;
import com.garbeto.media.ShadowPcmExtractor;
import com.garbeto.media.facade.play.TemplateEffectPlayerView;
import com.uc.videomaker.R;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.crop.RectangleCropActivity;
import com.uc.videomaker.business.init.task.CopyWaterMarkTask;
import com.uc.videomaker.business.main.MainScreen;
import com.uc.videomaker.business.share.ShareActivity;
import com.uc.videomaker.business.template.download.DownloadLayout;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.navigation.ActivityLauncher;
import com.uc.videomaker.testing.MediaStoreProvider;
import com.uc.videomaker.testing.Screens;
import com.uc.videomaker.testing.Views;
import com.uc.videomaker.utils.files.FileUtils;
import com.uc.videomaker.utils.json.ReflectJson;
import com.uc.videomaker.utils.permission.PermissionGroups;

import java.io.File;
import java.util.List;

import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaHost.Extractor.class, MediaHost.Codec.class, MediaHost.Muxer.class,
        DefaultFalconTest.ShadowAudioOutput.class})
public class TemplateActivityTest {
    // Started before and stopped after every test; the download test also stops it midway to show
    // that an installed template opens without it.
    private LocalServer server;
    // Path of the camera image added by pickForSlot, kept so the test can compare it with the crop
    // Intent's origin_image_path.
    private String galleryImage;

    @Before
    public void startServer() throws Exception {
        server = MainScreen.startServer(MainScreen.serverData());
        // Template, crop and watermark paths below are built from PathConfig's base folder, so
        // nothing runs until it is no longer empty.
        waitFor(() -> !PathConfig.getBaseFileDir().isEmpty());
        shadowOf(VideoMakerApplication.getInstance()).grantPermissions(PermissionGroups.STORAGE_PERMISSIONS);
    }

    @After
    public void stopServer() {
        MainScreen.stopServer(server);
    }

    /** The template screen as a home or status cover starts it. */
    private ActivityController<TemplateActivity> open(String name, String url) {
        // The fixed "Love" argument, the template name and the zip URL go to openTemplate; the
        // controller is returned so tests can drive pause, resume and destroy themselves.
        return Screens.open(TemplateActivity.class, from -> ActivityLauncher.openTemplate(from, "Love", name, url));
    }

    private String zipUrl(String name) {
        // For "love-heart" this gives the server URL followed by /files/template/love-heart.zip.
        return server.getUrl() + "/files/template/" + name + ".zip";
    }

    /** Opens the template and waits until it is unpacked and its slots are shown. */
    private ActivityController<TemplateActivity> openInstalled(String name) throws Exception {
        return unpacked(open(name, zipUrl(name)), name);
    }

    private static ActivityController<TemplateActivity> unpacked(ActivityController<TemplateActivity> controller,
                                                                 String name) throws Exception {
        final File backup = new File(PathConfig.getTemplateResDir(name), "config_backup.json");
        // Both conditions are needed: config_backup.json shows the unpack has written its files,
        // and the content's fifth child, the download layout, being GONE shows the screen has
        // moved on from the download.
        waitFor(() -> backup.exists() && Views.content(controller.get()).getChildAt(4).getVisibility() == View.GONE);
        return controller;
    }

    private static RecyclerView slots(Activity activity) throws Exception {
        // The slots are the RecyclerView under the content's third child.
        final RecyclerView slots = Views.find(Views.content(activity).getChildAt(2), RecyclerView.class);
        // waitFor keeps polling while the list has no laid-out rows, getting null, and returns the
        // RecyclerView once the first row exists.
        return waitFor(() -> slots.getChildCount() > 0 ? slots : null);
    }

    /** Taps a slot, then the first picture of the camera roll; the crop screen's Intent. */
    private Intent pickForSlot(TemplateActivity activity, int slot) throws Exception {
        // Installs the test MediaStore provider and adds one 96x72 camera image, whose path is
        // kept in galleryImage.
        MediaStoreProvider.install();
        galleryImage = MediaStoreProvider.addCameraImages(1, 96, 72).get(0);

        Views.click(slots(activity).findViewHolderForAdapterPosition(slot).itemView);
        final ViewGroup panel = (ViewGroup) Views.content(activity).getChildAt(3);
        // The picture panel is the content's fourth child; its GridView is looked up only once the
        // panel is VISIBLE.
        GridView grid = waitFor(() -> panel.getVisibility() == View.VISIBLE
                ? Views.find(panel, GridView.class) : null);
        grid.performItemClick(null, 0, 0);
        // Clicking grid position 0 picks the first camera image, and the template screen starts
        // the crop screen for a result with request code 1.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, crop.requestCode);
        return crop.intent;
    }

    /** Runs the crop screen and taps the button; its result code. */
    private static int crop(Intent intent, String button) throws Exception {
        // The crop screen is built from the Intent the template screen started, and waitFor runs
        // the looper until its window has a width, before the button is found by its text and
        // clicked.
        ActivityController<RectangleCropActivity> controller =
                Robolectric.buildActivity(RectangleCropActivity.class, intent).setup();
        RectangleCropActivity crop = controller.get();
        waitFor(() -> crop.getWindow().getDecorView().getWidth() > 0);
        Views.click(Views.findText(crop.getWindow().getDecorView(), button));
        // The result code is read only after waitFor sees the crop screen finishing.
        waitFor(crop::isFinishing);
        return shadowOf(crop).getResultCode();
    }

    @Test
    public void aTemplateDownloadsWithProgressAndUnpacksThenOpensAtOnce() throws Exception {
        ActivityController<TemplateActivity> controller = open("love-heart", zipUrl("love-heart"));
        // The download layout is taken before the wait so its progress text can still be read
        // after it is hidden.
        DownloadLayout download = (DownloadLayout) Views.content(controller.get()).getChildAt(4);
        TemplateActivity activity = unpacked(controller, "love-heart").get();
        assertEquals("100%", ((TextView) download.findViewById(R.id.progress_text)).getText().toString());
        String res = PathConfig.getTemplateResDir("love-heart");
        for (String file : new String[] {"config.json", "falcon.json", "pic_0.png", "pic_1.png", "music.mp3"}) {
            assertTrue(file, new File(res, file).exists());
        }
        // After unpacking, the zip is gone and only the extracted files remain.
        assertFalse(new File(PathConfig.getTemplateDir("love-heart"), "love-heart.zip").exists());
        // Two slots, one for each of pic_0.png and pic_1.png checked above.
        assertEquals(2, slots(activity).getAdapter().getItemCount());
        assertEquals("Pictures to replace: 2. Tap one to change it",
                ((TextView) ((ViewGroup) Views.content(activity).getChildAt(2)).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, Views.findText(Views.content(activity), "Export").getVisibility());
        controller.pause().stop().destroy();

        // Installed: with the server gone, it opens without a download.
        server.stop();
        // A second open of the same name with the server stopped must find the installed files;
        // the progress bar's parent staying GONE shows no download was started.
        TemplateActivity again = open("love-heart", zipUrl("love-heart")).get();
        waitFor(() -> Views.content(again).getChildAt(4).getVisibility() == View.GONE);
        DownloadLayout none = (DownloadLayout) Views.content(again).getChildAt(4);
        assertEquals(View.GONE, ((View) none.findViewById(R.id.progress_bar).getParent()).getVisibility());
        assertEquals(2, slots(again).getAdapter().getItemCount());
    }

    @Test
    public void theWatermarkedPreviewPlaysWithTheScreenAndPausesUnderThePicturePanel() throws Exception {
        ActivityController<TemplateActivity> controller = openInstalled("love-heart");
        TemplateActivity activity = controller.get();
        TemplateEffectPlayerView player = Views.find(Views.content(activity).getChildAt(1), TemplateEffectPlayerView.class);
        // The watermarkText field is read by reflection and must hold the falcon.json path in the
        // watermark folder under the base folder.
        assertEquals(PathConfig.getBaseFileDir() + "watermark/falcon.json",
                ReflectionHelpers.getField(player, "watermarkText"));
        // The host gives the preview's TextureView its surface.
        ((TextureView) player.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(1), 144, 256);
        waitFor(player::isPlaying);
        controller.pause();
        // Pausing the screen stops the player, and resuming starts it again right away, with no
        // wait.
        assertTrue(player.isStopped());
        controller.resume();
        assertTrue(player.isPlaying());

        // The picture panel covers it; closed without a pick, the preview goes on.
        Views.click(slots(activity).findViewHolderForAdapterPosition(0).itemView);
        final ViewGroup panel = (ViewGroup) Views.content(activity).getChildAt(3);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // With the picture panel shown the player is paused rather than stopped; the panel's first
        // child closes it without a pick, and playing goes on.
        assertTrue(player.isPaused());
        panel.getChildAt(0).performClick();
        waitFor(() -> panel.getVisibility() == View.GONE);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aFailedDownloadShowsTheErrorViewAndRetries() throws Exception {
        // The URL names a zip the server does not serve, so the download fails while the template
        // is still called love-heart.
        TemplateActivity activity = open("love-heart", server.getUrl() + "/files/template/missing.zip").get();
        ViewGroup download = (ViewGroup) Views.content(activity).getChildAt(4);
        View progress = (View) download.findViewById(R.id.progress_bar).getParent();
        View error = download.getChildAt(1);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, download.getVisibility());
        // No config.json is written for a failed download.
        assertFalse(new File(PathConfig.getTemplateResDir("love-heart"), "config.json").exists());
        assertEquals(View.GONE, progress.getVisibility());

        // Reload asks again: the progress shows until the next failure.
        Views.findText(error, "Reload").performClick();
        // Reload shows the progress and hides the error at once, before the next request fails and
        // the error comes back.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        waitFor(() -> error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCroppedPictureReplacesItsSlotAndLeavingRestoresTheConfig() throws Exception {
        ActivityController<TemplateActivity> controller = openInstalled("love-heart");
        TemplateActivity activity = controller.get();
        String res = PathConfig.getTemplateResDir("love-heart");
        Intent intent = pickForSlot(activity, 0);
        assertEquals(RectangleCropActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(galleryImage, intent.getStringExtra("origin_image_path"));
        // The crop target is the slot's own picture, pic_0.png in the template's res folder for
        // slot 0, to be cut to 288x512.
        assertEquals(res + "pic_0.png", intent.getStringExtra("replace_image_path"));
        assertEquals(288, intent.getIntExtra("target_width", 0));
        assertEquals(512, intent.getIntExtra("target_height", 0));

        // Done gives RESULT_OK and writes exactly one file into the template's crop folder.
        assertEquals(Activity.RESULT_OK, crop(intent, "Done"));
        File[] saved = new File(PathConfig.getTemplateCropDir("love-heart")).listFiles();
        assertEquals(1, saved.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding only the bounds reads the saved file's size without loading its pixels; it must
        // be the requested 288x512.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        assertEquals(288, size.outWidth);
        assertEquals(512, size.outHeight);
        TemplateConfig config = ReflectJson.fromJson(FileUtils.readFileAsString(res + "config.json"),
                TemplateConfig.class);
        // config.json now points slot 0 at the cropped file, while slot 1 keeps a null replace
        // name.
        assertEquals(saved[0].getPath(), config.mPictureList.get(0).mReplaceName);
        assertNull(config.mPictureList.get(1).mReplaceName);

        // Back with an edit asks first; leaving puts the downloaded config back.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        // The screen reloads its config in the background, as it does before a user's next tap.
        Object loader = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "presenter"), "loader");
        // presenter.loader is reached by reflection, and waitFor polls its getConfig until slot 0
        // names the cropped file, so back sees the edit.
        waitFor(() -> saved[0].getPath().equals(ReflectionHelpers.<TemplateConfig>callInstanceMethod(loader,
                "getConfig").mPictureList.get(0).mReplaceName));
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With an edit, back shows a confirm dialog and the screen is not finishing; the dialog's
        // yes button makes it finish.
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.first_line_yes_button).performClick();
        assertTrue(activity.isFinishing());
        final String backup = FileUtils.readFileAsString(res + "config_backup.json");
        // Before the destroy config.json still differs from the backup; after it, waitFor polls
        // until config.json holds the backup's text again.
        assertNotEquals(backup, FileUtils.readFileAsString(res + "config.json"));
        controller.pause().stop().destroy();
        waitFor(() -> backup.equals(FileUtils.readFileAsString(res + "config.json")));
    }

    @Test
    public void aCancelledCropKeepsThePictureAndBackLeavesAtOnce() throws Exception {
        TemplateActivity activity = openInstalled("love-heart").get();
        String res = PathConfig.getTemplateResDir("love-heart");
        String before = FileUtils.readFileAsString(res + "config.json");
        Intent intent = pickForSlot(activity, 1);
        // Slot 1 asks for a height of 288, where slot 0 asked for 512.
        assertEquals(288, intent.getIntExtra("target_height", 0));

        // Cancel returns RESULT_CANCELED; config.json is unchanged and the crop folder holds no
        // file.
        assertEquals(Activity.RESULT_CANCELED, crop(intent, "Cancel"));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, FileUtils.readFileAsString(res + "config.json"));
        assertEquals(0, new File(PathConfig.getTemplateCropDir("love-heart")).list().length);

        // With no edit, back finishes the screen with no dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exportComposesTheVideoAndOpensTheShareScreen() throws Exception {
        // An AVC encoder is registered and AAC passes through the PCM extractor shadow, so export
        // can encode video and carry the audio.
        MediaHost.addAvcEncoder();
        ShadowPcmExtractor.passThroughAac();
        TemplateActivity activity = openInstalled("love-heart").get();
        // music.mp3 in the template's folder is backed by generated PCM from the shadow, every
        // value set to 1000 by the lambda.
        MediaHost.addAudio(new File(PathConfig.getTemplateResDir("love-heart")), "music.mp3",
                ShadowPcmExtractor.pcm(44100 * 3, 2, i -> 1000));
        // The start copies the watermark once a process; each test has its own storage.
        new CopyWaterMarkTask("copy_water_mark_task").execute();

        Views.click(Views.findText(Views.content(activity), "Export"));
        // waitFor returns the first Intent the screen starts once export has finished.
        Intent share = waitFor(() -> shadowOf(activity).getNextStartedActivity());

        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String video = share.getStringExtra("share_video_path");
        File file = new File(video);
        // The exported file sits directly in the media folder, is named after the template by the
        // pattern, and is not empty.
        assertEquals(PathConfig.getMediaDir(), file.getParent() + File.separator);
        assertTrue(file.getName(), file.getName().matches("love-heart_144x256_3000_\\d{14}\\.mp4"));
        assertTrue(file.length() > 0);
        // The muxer shadow's video samples are read under the video path with .tmp appended.
        List<MediaHost.Sample> frames = MediaHost.muxed(video + ".tmp", "video/");
        assertEquals(76, frames.size());
        // A file with the same name must also appear in the Movies folder, which comes later, so
        // it is awaited.
        waitFor(() -> new File(PathConfig.getMoviesDir(), file.getName()).exists());
        // The share Intent must also be able to set up the share screen.
        Robolectric.buildActivity(ShareActivity.class, share).setup();
    }
}
