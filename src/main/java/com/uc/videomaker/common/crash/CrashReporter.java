/*
 * Wraps the crash SDK in a lazily built singleton that is also the SDK's client callback. Building
 * the instance creates the CrashApi and then, in initCrashInfo, sets header info and a cached
 * activity log fed by lifecycle callbacks. initCrashSdk then loads the native library and
 * registers the thread. A failed load is remembered so that later starts skip it. Of the SDK
 * callbacks, only the stats callback does work: it forwards stats to analytics.
 */
package com.uc.videomaker.common.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.ICrashClient;
import com.uc.videomaker.base.VideoMakerApplication;
import com.uc.videomaker.common.analytics.AnalyticsTracker;
import com.uc.videomaker.utils.system.HardwareUtils;

import java.io.File;

public class CrashReporter implements ICrashClient {
	private CrashApi crashApi;
	private CrashReporter() {
		// Passes this object as the client, so SDK callbacks arrive in the overrides below.
		crashApi = CrashApi.createInstance(
				VideoMakerApplication.getAppContext(),
				CrashConfigs.createCustomInfo(),
				CrashConfigs.createVersionInfo(),
				this, "http://crash-upload.example:8012/upload", true, true, true);
		initCrashInfo();
	}

	public static CrashReporter getInstance() {
		return CrashReporterHolder.INSTANCE;
	}

	/**
	 * INSTANCE is built once, on the first getInstance call, under the JVM's class initialization
	 * rules.
	 */
	private static class CrashReporterHolder {
		private static final CrashReporter INSTANCE = new CrashReporter();
	}

    public void initCrashSdk() {
        // The stored flag is set after a failed library load; loading is then skipped.
        if (CrashConfigs.isCrashLibLoaded()) {
            return;
        }

        try {
            // The library must load before crashSoLoaded is reported, and registerThread runs only
            // when both have succeeded.
            System.loadLibrary("crashsdk");
            crashApi.crashSoLoaded();
            registerThread(null);

        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            // Any Throwable, including UnsatisfiedLinkError, stores true, so every later call
            // returns at the check above.
            CrashConfigs.saveLoadResult(true);
        }
    }

    public void uploadLogs() {
        crashApi.uploadCrashLogs();
    }

    public void reportStats() {
        crashApi.reportCrashStats(false);
    }

    @Override
    public void onAddCrashStats(String processName, int statsId, int num) {
        // Sends each stats callback as one crash_report event carrying the process name, stats id
        // and count.
        AnalyticsTracker.getInstance().log("crash_report", "process_name", processName, "key", statsId, "count", num);
    }

    public void notifyExit() {
        crashApi.onExit();
    }

    private void initCrashInfo() {
        if (CrashConfigs.isFirstLaunch()) {
            // Marks a new install only on the call where isFirstLaunch has just created the marker
            // file.
            crashApi.setNewInstall();
        }

        addRootInfo();
        registerActivityCallbacks();
    }

    private void addRootInfo() {
        crashApi.addHeaderInfo("isRoot", String.valueOf(HardwareUtils.hasSuBinary()));
    }

    private void registerActivityCallbacks() {
        // Creates the activity cache before the callbacks are registered, so the cache exists when
        // the first lifecycle entry is added.
        crashApi.createCachedInfo("activity", 150, 17);
        ((Application)VideoMakerApplication.getAppContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                crashApi.addCachedInfo("activity", activity.getClass().getSimpleName() + " onCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Started and resumed set foreground to true and paused sets it to false. Stopped
                // leaves the state unchanged.
                crashApi.setForeground(true);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                crashApi.setForeground(true);
                crashApi.addCachedInfo("activity", activity.getClass().getSimpleName() + " onResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                crashApi.setForeground(false);
                crashApi.addCachedInfo("activity", activity.getClass().getSimpleName() + " onPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                crashApi.addCachedInfo("activity", activity.getClass().getSimpleName() + " onDestroyed");
            }
        });
    }

	private void registerThread(String processName) {
		try {
            // Failures are only printed, so initCrashSdk still finishes normally.
            crashApi.registerThread(17, processName);

        } catch (Exception e) {
	        ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onLogGenerated(File file, String logFilePath) {
    }

    @Override
    public void onClientProcessLogGenerated(String processName, File logFile, String logFilePath) {
    }

    @Override
    public String onGetCallbackInfo(String key, boolean immediately) {
        // Returns an empty string for every key, so no extra callback info is added.
        return "";
    }

    @Override
    public void onCrashRestarting(boolean bIsMainProcess) {
    }

    @Override
    public File onBeforeUploadLog(File file) {
        // Returns the same file, so logs upload unchanged.
        return file;
    }
}
