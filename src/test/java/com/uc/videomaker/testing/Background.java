package com.uc.videomaker.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uc.videomaker.common.startup.TaskRunner2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Waits on the app's background work. The main looper runs meanwhile, its clock standing still
 * (MainScreen.waitFor moves it on).
 */
public class Background {

    /** Runs the main looper until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The start's tasks that have finished so far, in order, as the task runner logs them. */
    public static List<String> finishedTasks() {
        List<String> finished = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TaskRunner2.NAME)) {
            if (item.msg.startsWith("finish run [")) {
                finished.add(item.msg.substring("finish run [".length(), item.msg.indexOf(']')));
            }
        }
        return finished;
    }
}
