/*
 * Reads and writes string and long values in the private preferences file "mt.log", using the
 * context held by the global config. With no context, reads return "" or 0 instead of the caller's
 * default, and writes do nothing. Writes use apply, which saves to disk asynchronously while later
 * reads in this process see the new value at once.
 */
package com.uc.stats.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.uc.logger.GlobalConfig;

/**
 * @link SharedPreference util
 */
public class PrefsUtils {

    public static String getString(String key, String defValue) {
        Context context = GlobalConfig.getInstance().getContext();
        if (context == null) {
            // Returns "" rather than defValue, so a caller's default is ignored when the context
            // is missing.
            return "";
        }
        SharedPreferences pref = context.getSharedPreferences("mt.log", Context.MODE_PRIVATE);
        if (pref != null) {
            return pref.getString(key, defValue);
        }
        return "";
    }

    public static void putString(String key, String value) {
        Context context = GlobalConfig.getInstance().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("mt.log", Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value);
                editor.apply();
            }
        }
    }

    public static long getLong(String key, long defValue) {
        Context context = GlobalConfig.getInstance().getContext();
        if (context == null) {
            // Returns 0 rather than defValue; nextLogId treats 0 as no stored id.
            return 0;
        }
        SharedPreferences pref = context.getSharedPreferences("mt.log", Context.MODE_PRIVATE);
        if (pref != null) {
            return pref.getLong(key, defValue);
        }
        return 0;
    }

    public static void putLong(String key, long value) {
        Context context = GlobalConfig.getInstance().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("mt.log", Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(key, value);
                editor.apply();
            }
        }
    }
}
