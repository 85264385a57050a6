/*
 * Finds the current process's name, first in the activity manager's running process list and then
 * in /proc/<pid>/cmdline, and caches it for later calls. "unknown" is returned when there is no
 * context or both lookups give nothing. Because "unknown" is not empty, it is cached too, and the
 * lookup is not retried.
 */
package com.uc.stats.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.uc.logger.GlobalConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * process util class
 */
public class ProcessUtils {

    private static String cachedProcessName;

    /**
     * @return current process name or "unknown"
     */
    public static String getCurrentProcessName() {
        String processName = cachedProcessName;
        if (TextUtils.isEmpty(processName)) {
            processName = getProcessName(android.os.Process.myPid());
            cachedProcessName = processName;
        }
        return processName;
    }

    /**
     * Get the process name.
     *
     * @param pid The process ID
     */
    public static String getProcessName(int pid) {
        if (GlobalConfig.getInstance().getContext() == null) {
            return "unknown";
        }
        // The list may be null or lack this pid; either way processName stays null and the cmdline
        // file is tried.
        List<ActivityManager.RunningAppProcessInfo> runningApps = ((ActivityManager)
                GlobalConfig.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String processName = null;
        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                if (procInfo.pid == pid) {
                    processName = procInfo.processName;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(processName)) {
            BufferedReader cmdlineReader = null;
            try {
                // iso-8859-1 maps each byte to one char; trim then removes the trailing NUL bytes,
                // since it strips every leading and trailing character at or below a space.
                cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/"
                        + pid + "/cmdline"), "iso-8859-1"));
                processName = cmdlineReader.readLine();
                if (processName != null) {
                    processName = processName.trim();
                }
            } catch (IOException ioe) {
                // Ignore
            } finally {
                if (cmdlineReader != null)
                    try {
                        cmdlineReader.close();
                    } catch (IOException e) {
                        // Ignore
                    }
            }
        }
        return TextUtils.isEmpty(processName) ? "unknown" : processName;
    }
}
