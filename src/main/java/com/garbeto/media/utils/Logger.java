package com.garbeto.media.utils;

import android.util.Log;

import com.garbeto.media.facade.log.EmptyLogger;

/**
 * Static log front of the library. Each call goes to logcat at its level and to the settable sink.
 */
public class Logger {
    private static com.garbeto.media.facade.log.Logger sink = new EmptyLogger();

    public static void setLogger(com.garbeto.media.facade.log.Logger logger) {
        sink = logger != null ? logger : new EmptyLogger();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        sink.log(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        sink.log(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        sink.log(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        sink.log(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * Errors in the library's own code paths.
     */
    public static void code(String tag, String msg) {
        e(tag, msg);
    }
}
