/*
 * Gives out one cached PrefsWrapper per name, stored in a .sp file beside the platform's XML
 * preferences file. The first time each name is requested, the platform store's entries are copied
 * into it. getPreferences runs migrateIfNeeded before the lookup, and a separate store named
 * sp_replace_flag records each name already handled, so the copy is attempted once per name. The
 * instance map is guarded by its own lock and migration by the class lock.
 */
package com.uc.videomaker.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SharedPrefsHelper {
    private static final HashMap<String, Object> instances = new HashMap<>();

    public static SharedPreferences getPreferences(Context context, String name) {
        migrateIfNeeded(context, name);
        return getOrCreatePreferences(context, name);
    }

    private static SharedPreferences getOrCreatePreferences(Context context, String name) {
        synchronized (instances) {
            if (!instances.containsKey(name)) {
                PrefsWrapper sp = new PrefsWrapper(getSpFile(context, name));
                instances.put(name, sp);
            }
            return (SharedPreferences) instances.get(name);
        }
    }

    public static File getSpFile(Context context, String name) {
        String xmlFilePath = getPrefsFile(context, name).getAbsolutePath();
        // Drops the last four characters, the extension, so a path ending in app.xml becomes one
        // ending in app.sp.
        String spFilePath = xmlFilePath.substring(0, xmlFilePath.length() - 4) + ".sp";
        return new File(spFilePath);
    }


    public static File getPrefsFile(Context context, String name) {
        // Calls Context.getSharedPrefsFile by reflection; if that fails, null comes back and
        // getSpFile throws NullPointerException.
        return (File) invokeMethod(context, "getSharedPrefsFile", new Class[]{String.class}, new Object[]{name});
    }

    private synchronized static void migrateIfNeeded(Context context, String sp) {
        if (context == null) {
            return;
        }
        // Fetched through getOrCreatePreferences rather than getPreferences, which would recurse
        // back into this method.
        SharedPreferences replaceFlagSp = getOrCreatePreferences(context, "sp_replace_flag");
        if (!replaceFlagSp.contains(sp)) {
            SharedPreferences replaceSp = getOrCreatePreferences(context, sp);
            SharedPreferences.Editor replaceEditor = replaceSp.edit();

            // Copies only when the wrapper reports version 1 or lower.
            boolean needMigrate = ((PrefsWrapper) replaceSp).getVersion() <= 1;
            if (needMigrate) {
                SharedPreferences old = context.getSharedPreferences(sp, Context.MODE_PRIVATE);
                Map<String, ?> oldAll = old.getAll();
                if (oldAll.size() > 0) {
                    for (Map.Entry<String, ?> entry : oldAll.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();

                        if (key == null || key.trim().length() <= 0 || value == null) {
                            continue;
                        }

                        // Only these five types carry over; any other value, such as a string set,
                        // is dropped.
                        if (value instanceof String) {
                            replaceEditor.putString(key, (String) value);
                        } else if (value instanceof Long) {
                            replaceEditor.putLong(key, (Long) value);
                        } else if (value instanceof Integer) {
                            replaceEditor.putInt(key, (Integer) value);
                        } else if (value instanceof Float) {
                            replaceEditor.putFloat(key, (Float) value);
                        } else if (value instanceof Boolean) {
                            replaceEditor.putBoolean(key, (Boolean) value);
                        }
                    }
                    replaceEditor.apply();
                }
            }
            // Set even when nothing was copied, so this name is never checked again.
            replaceFlagSp.edit().putBoolean(sp, true).apply();
        }
    }


    private static Object invokeMethod(Object object, final String methodName,
                                      final Class<?>[] parameterTypes, final Object[] args) {
        Object retValue = null;
        try {
            // getMethod finds only public methods, inherited ones included; any failure is printed
            // and null is returned.
            final Method method = object.getClass().getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            retValue = method.invoke(object, args);
        } catch (final Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }
        return retValue;
    }
}
