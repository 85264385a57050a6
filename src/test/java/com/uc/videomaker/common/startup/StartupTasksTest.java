/*
 * Checks the application start end to end. It reads the task runner's log to see which start tasks
 * finished and in what order. It then checks the base directory, the copied watermark file, the
 * device ids and Falcon's extra data. Next it installs the test media store, grants storage
 * permission, writes a picture under DCIM, starts the local server and gives MainActivity window
 * focus. Finally it waits for the media scan and image query tasks and checks that the image cache
 * holds just that picture.
 */
package com.uc.videomaker.common.startup;

import static com.uc.videomaker.testing.Background.finishedTasks;
import static com.uc.videomaker.testing.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.elverix.falcon2.Falcon;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.main.MainActivity;
import com.uc.videomaker.business.main.MainScreen;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.media.MediaScanner;
import com.uc.videomaker.testing.MediaStoreProvider;
import com.uc.videomaker.utils.files.AssetUtils;
import com.uc.videomaker.utils.permission.PermissionGroups;

import java.io.File;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Its own sandbox (the instrumented package makes it one), so the start runs as in a new process:
 * InitTasks' tasks and their dependency latches are made once per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.uc.videomaker.business.init")
public class StartupTasksTest {

    @Test
    public void applicationStartRunsEveryTaskInOrder() throws Exception {
        // Robolectric created the application before the test body ran, so the start's tasks are
        // already under way. This waits until four have logged their finish.
        waitFor(() -> finishedTasks().size() >= 4);
        List<String> finished = finishedTasks();
        assertTrue(finished.toString(), finished.contains("load_lib_task"));
        int appInit = finished.indexOf("all_application_init_task");
        // indexOf returns -1 for a task that has not finished, which also fails the comparison, so
        // both later tasks must be present and after the application init task.
        assertTrue(finished.toString(), appInit >= 0 && appInit < finished.indexOf("copy_water_mark_task")
                && appInit < finished.indexOf("mack_log_init_task"));

        String baseDir = PathConfig.getBaseFileDir();
        // A leading and trailing slash let relative paths be appended directly, as the watermark
        // check below does.
        assertTrue(baseDir, baseDir.startsWith("/") && baseDir.endsWith("/"));
        // The copied file must match the asset line for line.
        assertEquals(AssetUtils.readAssetLines(VideoMakerApplication.getContext(), "watermark/falcon.json"),
                Files.readAllLines(Paths.get(baseDir + "watermark/falcon.json")));
        assertEquals("com.uc.videomaker.app.website", DeviceInfo.getAppId());
        assertFalse(DeviceInfo.getUtdid().isEmpty());
        assertFalse(DeviceInfo.getClientId().isEmpty());
        // MediaEngine.init started Falcon, which then kept AppInitTask's extra data.
        assertEquals("1", Falcon.getExtraData("disable_detector"));

        // MainActivity's first window focus scans the media, then queries the images: the picture that the scan adds
        // to the media store is in the image cache.
        MediaStoreProvider.install();
        shadowOf(VideoMakerApplication.getInstance()).grantPermissions(PermissionGroups.STORAGE_PERMISSIONS);
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "picture.jpg");
        picture.getParentFile().mkdirs();
        // 20 KB is above the 10 KB camera-roll floor noted in MediaStoreProvider.
        Files.write(picture.toPath(), new byte[20 * 1024]);
        // Stopped in the finally block so that a failed wait does not leave the server running.
        LocalServer server = MainScreen.startServer(MainScreen.serverData());
        try {
            Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
            // Six is the four earlier tasks plus the scan and the query started by the focus
            // change.
            waitFor(() -> finishedTasks().size() >= 6);
        } finally {
            MainScreen.stopServer(server);
        }
        finished = finishedTasks();
        assertTrue(finished.toString(), finished.containsAll(Arrays.asList("media_scan_task", "image_query_task")));
        List<List<String>> cached = new ArrayList<>();
        // The loader's callback gets a list of paths; exactly one call with only the new picture
        // is expected.
        MediaScanner.loadImagePaths(cached::add);
        assertEquals(Collections.singletonList(Collections.singletonList(picture.getAbsolutePath())), cached);
    }
}
