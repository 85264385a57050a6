/*
 * Asks the package manager about activities and installed applications.
 */
package com.uc.videomaker.utils.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

public class PackageUtils {
    public static int countActivities(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolves = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        // Counts every activity that can handle the intent; a null list gives 0.
        return resolves != null ? resolves.size() : 0;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Null or empty names return false without a lookup.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        boolean installed = false;
        try {
            // Throws NameNotFoundException for unknown names, which is caught so the method
            // returns false; the flag also counts apps that were removed but kept their data.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (Exception ignored) {
        }
        return installed;
    }
}
