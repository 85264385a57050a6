/*
 * Drives the startup task runner through the app's lifecycle stages. startApplication must run
 * first, because it creates the runner that later dispatch and submit calls use; before that those
 * calls do nothing. startMainWindow runs its body only once per process: it submits two tasks and
 * announces two stages, the second one posted to the decor view.
 */
package com.uc.videomaker.common.startup;

import android.app.Activity;

import com.uc.videomaker.business.init.InitTasks;
import com.uc.videomaker.business.init.JaguarStatsSender;

public class StartupTasks {

    /**
     * Static, so the guard lasts for the whole process rather than per activity.
     */
    private static boolean firstRun = true;

    public static void startApplication() {
        TaskRunner2.initialize(new TaskRunner2.Builder()
                .addTask(InitTasks.applicationInitTask)
                .addTask(InitTasks.copyWaterMarkTask)
                .addTask(InitTasks.loadLibTask)
                .addTask(InitTasks.mackLogInitTask)
                .setListener(new JaguarStatsSender())
                .setLifecycle(Lifecycle.Application_onCreate)
        ).start();
    }

    public static void startMainActivity() {
        TaskRunner2.dispatch(Lifecycle.MainActivity_onCreate);
    }

    public static void startMainWindow(Activity activity) {
        if (firstRun) {
            firstRun = false;
            TaskRunner2.submit(InitTasks.mediaScanTask);
            TaskRunner2.submit(InitTasks.imageQueryTask);
            TaskRunner2.dispatch(Lifecycle.MainActivity_onWindowFocusChanged);
            // Posting defers this stage to a later pass of the UI thread's queue, after the
            // window-focus stage has been dispatched.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    TaskRunner2.dispatch(Lifecycle.MainActivity_onDecorViewTransversal);
                }
            });
        }
    }
}
