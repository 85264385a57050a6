package com.uc.videomaker.base;

import android.app.Application;
import android.content.Context;

import com.uc.videomaker.common.startup.StartupTasks;

/**
 * The process's Application. Its static getters hand out the Application itself, so callers may
 * cast the result to Application or use it as a Context.
 */
public class VideoMakerApplication extends Application {
    private static VideoMakerApplication instance;

    @Override
    public void onCreate() {
        // Set before anything reads it: the startup tasks and DimenValues use getContext().
        instance = this;
        super.onCreate();
        StartupTasks.startApplication();
    }

    public static VideoMakerApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}
