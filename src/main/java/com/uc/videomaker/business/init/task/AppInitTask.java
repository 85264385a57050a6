/*
 * Startup task that brings up app-wide services in a fixed sequence: crash reporting, an optional
 * leak detector, device and path configuration, the activity stack, the download library and the
 * media engine. It then sets one extra data flag.
 */
package com.uc.videomaker.business.init.task;

import android.app.Application;

import com.debug.leak.LeakDetector;
import com.downloader.PRDownloader;
import com.garbeto.media.MediaEngine;
import com.uc.videomaker.base.ActivityStack;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.crash.CrashReporter;
import com.uc.videomaker.common.device.DeviceInfo;
import com.uc.videomaker.common.device.PathConfig;
import com.uc.videomaker.common.startup.BaseTask;
import com.elverix.falcon2.Falcon;

/**
 * 初始化Application
 */
public class AppInitTask extends BaseTask {

    public AppInitTask(String name) {
        super(name);
    }

    @Override
    public void execute() {
        CrashReporter.getInstance().initCrashSdk();
        // The leak detector is installed only in debug builds and is skipped inside its own
        // analyzer process, so that process does not install it again.
        if (!LeakDetector.isInAnalyzerProcess(VideoMakerApplication.getContext()) && DeviceInfo.debug) {
            // The cast requires getContext to return the Application object itself.
            LeakDetector.install((Application) VideoMakerApplication.getContext());
        }
        DeviceInfo.init();
        PathConfig.init();
        ActivityStack.init();
        PRDownloader.initialize(VideoMakerApplication.getContext());
        MediaEngine.init(VideoMakerApplication.getContext());
        // turn off Falcon's detector
        Falcon.setExtraData("disable_detector", "1");
    }
}
