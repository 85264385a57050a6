/*
 * Recognizes vendor system builds from a marker in Build.DISPLAY and from one system property.
 */
package com.uc.videomaker.utils.system;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class RomUtils {
    private static boolean checked;
    private static boolean miui;

    public static boolean isFlyme() {
        return Build.DISPLAY.contains("Flyme");
    }

    public static boolean isMiui() {
        if (checked) {
            return miui;
        }
        String miuiVersion = "";
        try {
            final Class<?> clazz = Class.forName("android.os.SystemProperties");
            final Method method = clazz.getDeclaredMethod("get", String.class);
            // Reads the property through the hidden SystemProperties.get by reflection; on failure
            // the value stays empty.
            miuiVersion = (String) method.invoke(clazz, "ro.miui.ui.version.name");
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }
        miui = !TextUtils.isEmpty(miuiVersion);
        // Cached after the first call, including a false result caused by a failed lookup.
        checked = true;
        return miui;
    }
}
