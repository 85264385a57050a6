/*
 * Reads facts about the running app from the Android package manager and activity manager, and
 * returns a fallback value instead of throwing. The package-info getters share one private helper,
 * and they turn its null result into an empty string.
 */
package com.ta.audid.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class AppUtils {

    /**
     * Returns 0 when the lookup throws NameNotFoundException, so callers cannot tell that case
     * from a real target of 0.
     */
    public static int getTargetSdkVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return 0;
    }

    public static String getPackageName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo != null ? packageInfo.packageName : "";
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo != null ? packageInfo.versionName : "";
    }

    /**
     * Any exception during the lookup is printed and yields null, which getPackageName and
     * getVersionName rely on to return "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            packageInfo = null;
        }

        return packageInfo;
    }

    /**
     * Scans the running processes for the one whose pid equals this process's pid. Returns null
     * when none matches or when anything throws, including a null process list.
     */
    public static String getProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo runningProcess : am.getRunningAppProcesses()) {
                if (runningProcess.pid == pid) {
                    return runningProcess.processName;
                }
            }
        } catch (Exception ignore) {}
        return null;
    }


    public static Boolean isBelowMarshmallow(){
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    }
}
