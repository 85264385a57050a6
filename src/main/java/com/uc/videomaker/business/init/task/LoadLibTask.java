package com.uc.videomaker.business.init.task;

import android.util.Log;

import com.uc.videomaker.common.startup.BaseTask;

/**
 * Loads the effect engine's native library off the main thread at start. Where the library is
 * missing (a plain JVM has none), the failure is logged and the start goes on.
 */
public class LoadLibTask extends BaseTask {

    public LoadLibTask(String name) {
        super(name);
    }

    @Override
    public void execute() {
        try {
            System.loadLibrary("falcon");
        } catch (Throwable e) {
            Log.w(LoadLibTask.class.getSimpleName(), "native library falcon not loaded: " + e);
        }
    }
}
