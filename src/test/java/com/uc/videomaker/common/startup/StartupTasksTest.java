package com.uc.videomaker.common.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elverix.falcon2.Falcon;
import com.uc.videomaker.base.BaseActivity;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.utils.files.AssetUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Its own sandbox (the instrumented package makes it one), so the start runs as in a new process:
 * InitTasks' tasks and their dependency latches are made once per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.uc.videomaker.business.init")
public class StartupTasksTest {

    @Test
    public void applicationStartRunsEveryTaskInOrder() throws Exception {
        List<String> finished = waitForFinishedTasks(4);
        assertTrue(finished.toString(), finished.contains("load_lib_task"));
        int appInit = finished.indexOf("all_application_init_task");
        assertTrue(finished.toString(), appInit >= 0 && appInit < finished.indexOf("copy_water_mark_task")
                && appInit < finished.indexOf("mack_log_init_task"));

        String baseDir = PathConfig.getBaseFileDir();
        assertTrue(baseDir, baseDir.startsWith("/") && baseDir.endsWith("/"));
        assertEquals(AssetUtils.readAssetLines(VideoMakerApplication.getContext(), "watermark/falcon.json"),
                Files.readAllLines(Paths.get(baseDir + "watermark/falcon.json")));
        assertEquals("com.uc.videomaker.app.website", DeviceInfo.getAppId());
        assertFalse(DeviceInfo.getUtdid().isEmpty());
        assertFalse(DeviceInfo.getClientId().isEmpty());
        // MediaEngine.init started Falcon, which then kept AppInitTask's extra data.
        assertEquals("1", Falcon.getExtraData("disable_detector"));

        // The first window focus scans the media, then queries the images.
        StartupTasks.startMainWindow(Robolectric.buildActivity(BaseActivity.class).setup().get());
        finished = waitForFinishedTasks(6);
        assertTrue(finished.toString(), finished.indexOf("media_scan_task") == 4 && finished.indexOf("image_query_task") == 5);
    }

    private static List<String> waitForFinishedTasks(int count) throws InterruptedException {
        List<String> finished = new ArrayList<>();
        for (int i = 0; i < 200 && finished.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            finished.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TaskRunner2.NAME)) {
                if (item.msg.startsWith("finish run [")) {
                    finished.add(item.msg.substring("finish run [".length(), item.msg.indexOf(']')));
                }
            }
        }
        return finished;
    }
}
