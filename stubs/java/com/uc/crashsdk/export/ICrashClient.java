package com.uc.crashsdk.export;

import java.io.File;

/**
 * Stand-in for the native crash SDK's callback interface (see CrashApi): the callbacks
 * CrashReporter implements.
 */
public interface ICrashClient {
    void onAddCrashStats(String processName, int statsId, int num);

    void onLogGenerated(File file, String logFilePath);

    void onClientProcessLogGenerated(String processName, File logFile, String logFilePath);

    String onGetCallbackInfo(String key, boolean immediately);

    void onCrashRestarting(boolean isMainProcess);

    File onBeforeUploadLog(File file);
}
