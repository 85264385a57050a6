/*
 * Logging helpers that write under one tag; debug and formatted messages go out at info level on
 * devices where isHonorDevice holds and at debug level elsewhere. When DebugFlags.isDebug is true,
 * each message is prefixed with the calling method, file and line. startProcedure and
 * logProcedureTime share one static timestamp to report elapsed milliseconds.
 */
package com.garbeto.media.gles;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class CameraLog {
    /**
     * Shared by all callers and 0 until startProcedure runs, so logProcedureTime before that
     * reports time since the epoch.
     */
    private static long procedureStartTime = 0;

    public static void logError(String msg) {
        Log.e("Nier", decorate(msg));
    }

    public static void logFormatted(String fmt, Object... args) {
        if (isHonorDevice()) {
            Log.i("Nier", decorate(String.format(fmt, args)));
        } else {
            Log.d("Nier", decorate(String.format(fmt, args)));
        }
    }

    public static void logDebug(String msg) {
        if (isHonorDevice()) {
            Log.i("Nier", decorate(msg));
        } else {
            Log.d("Nier", decorate(msg));
        }
    }

    public static void startProcedure() {
        procedureStartTime = System.currentTimeMillis();
    }

    public static void logProcedureTime(String msg) {
        Log.i("Nier", decorate(String.format(Locale.getDefault(),
                "Procedure(%s) cast time %d ms", msg, System.currentTimeMillis() - procedureStartTime)));
    }

    private static String decorate(String msg) {
        if (DebugFlags.isDebug()) {
            // Index 0 is decorate, 1 the public log method, 2 its caller; this holds because each
            // log method calls decorate directly.
            StackTraceElement caller = new Exception().getStackTrace()[2];
            return caller.getMethodName() + " (" +
                    caller.getFileName() + ":" + caller.getLineNumber() + ") | " + msg;
        } else {
            return msg;
        }
    }

    private static boolean isHonorDevice() {
        String brand = Build.BRAND;
        // Upper-casing first makes the brand match ignore case.
        return brand.toUpperCase().contains("HONOR");
    }
}
