/*
 * Static holder for the debug switch, which nothing here changes from false, and the Context
 * EglContextManager uses to detect GLES3.
 */
package com.garbeto.media.gles;

import android.content.Context;

public class DebugFlags {
    private static boolean debug = false;
    private static Context context;

    public static boolean isDebug() {
        return debug;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        DebugFlags.context = context;
    }
}
