/*
 * Runs the app's log pipeline against a local server. After the startup task mack_log_init_task
 * has finished, the launch event is written to the log directory as one batch file. That file is
 * sent once Robolectric's clock passes 30 seconds, which empties the directory. The posted form is
 * checked for the app name, the device id, its encrypted copy and the launch event's fields. With
 * the server stopped, the batch for a new event stays on disk after its upload fails.
 */
package com.uc.videomaker.business.init.task;

import static com.uc.videomaker.testing.Background.finishedTasks;
import static com.uc.videomaker.testing.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.uc.logger.LogDispatch;
import com.uc.stats.event.TaskEvent;
import com.uc.stats.util.LogDirs;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.business.main.MainScreen;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.utils.crypto.AesDecryptor;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The logger's batches age by System.currentTimeMillis; instrumenting com.uc.logger puts that on
 * Robolectric's clock, so a test can let 30 seconds pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.uc.logger")
public class MackLogInitTaskTest {
    /**
     * Local server with MainScreen's data, started before each test and stopped after it.
     */
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = MainScreen.startServer(MainScreen.serverData());
    }

    @After
    public void stopServer() {
        MainScreen.stopServer(server);
    }

    @Test
    public void launchEventReachesLogServerAndFailedUploadKeepsBatch() throws Exception {
        waitFor(() -> finishedTasks().contains("mack_log_init_task"));
        File logDir = new File(LogDirs.getLogDir(VideoMakerApplication.getContext()));
        // The sender starts after 500 ms and the launch event goes after 1 s; a batch is sent once
        // it is 30 s old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One simulated second leaves exactly one batch file. Thirty-one more seconds age it past
        // the limit, after which the file must be gone and the server must hold a log.
        waitFor(() -> count(logDir) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> !server.getLogs().isEmpty() && count(logDir) == 0);

        Map<String, String> form = server.getLogs().get(0);
        assertEquals("Video Maker", form.get("app"));
        assertEquals(DeviceInfo.getUtdid(), form.get("utdid"));
        assertEquals(DeviceInfo.getUtdid(), AesDecryptor.decrypt(form.get("ds")));
        // logData is a JSON array whose first element is the launch event.
        JsonObject log = JsonParser.parseString(form.get("logData")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("app_launch", log.get("module").getAsString());
        assertEquals("launch", log.get("type").getAsString());
        assertEquals("task", log.get("event_type").getAsString());
        assertTrue(log.getAsJsonObject("args").has("device_model"));

        // With the server down the upload fails: the batch stays as one file and the server still
        // holds only the first log.
        server.stop();
        LogDispatch.sendLog(new TaskEvent().setType("after_stop"));
        waitFor(() -> count(logDir) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> ShadowLog.getLogsForTag("LogSender").stream().anyMatch(l -> l.msg.startsWith("failed")));
        assertEquals(1, count(logDir));
        assertEquals(1, server.getLogs().size());
    }

    /**
     * Counts the entries in the log directory. A missing directory or a failed listing gives null,
     * which counts as 0.
     */
    private static int count(File dir) {
        String[] files = dir.list();
        return files == null ? 0 : files.length;
    }
}
