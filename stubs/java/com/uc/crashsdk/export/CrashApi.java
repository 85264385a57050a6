package com.uc.crashsdk.export;

import android.content.Context;

/**
 * Stand-in for the native crash SDK's entry point (com.uc.crashsdk, served by no registry): the
 * members CrashReporter calls, doing nothing. Without the SDK's native library nothing is caught
 * or uploaded.
 */
public class CrashApi {

    public static CrashApi createInstance(Context context, CustomInfo customInfo, VersionInfo versionInfo,
                                          ICrashClient client, String uploadUrl, boolean enableJavaLog,
                                          boolean enableNativeLog, boolean enableUnexpLog) {
        return new CrashApi();
    }

    public void crashSoLoaded() {
    }

    public void registerThread(int type, String processName) {
    }

    public void uploadCrashLogs() {
    }

    public void reportCrashStats(boolean immediately) {
    }

    public void onExit() {
    }

    public void setNewInstall() {
    }

    public void addHeaderInfo(String key, String value) {
    }

    public void createCachedInfo(String category, int capacity, int type) {
    }

    public void addCachedInfo(String category, String info) {
    }

    public void setForeground(boolean foreground) {
    }
}
