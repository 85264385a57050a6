/*
 * Checks that a main-thread task depending on a background task runs only after it. The background
 * task sleeps 100 ms before recording its name, so a main task that did not wait would be recorded
 * first. setLifecycle is called from a separate thread that is joined for at most 5 s, so a
 * deadlock shows up as a wrong list rather than a hung test.
 */
package com.uc.videomaker.common.startup;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    @Test
    public void mainTaskWaitsForItsBackgroundDependencyWithoutDeadlock() throws Exception {
        // Synchronized because the two tasks add to it from different threads.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        Task background = new BaseTask("background") {
            @Override public void execute() {
                SystemClock.sleep(100);
                ran.add(getName());
            }
        };
        Task main = new DependentTask("main") {
            @Override public List<String> getDependencies() { return Collections.singletonList("background"); }
            @Override public boolean runsOnMainThread() { return true; }
            @Override public void execute() { ran.add(getName()); }
        };
        TaskScheduler scheduler = new TaskScheduler().addTasks(Arrays.asList(background, main));
        Thread caller = new Thread(() -> scheduler.setLifecycle(Lifecycle.Application_onCreate));
        caller.start();
        caller.join(5000);
        assertEquals(Arrays.asList("background", "main"), ran);
    }
}
