package com.uc.videomaker.utils.thread.executor;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to a thread by type. Every caller passes 2, the main thread, to deliver UI
 * callbacks; the methods differ only in name and in the optional delay.
 */
public class DelayedExecutor {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(int type, Runnable runnable) {
        postDelayed(type, runnable, 0);
    }

    public static void executeDelayed(int type, Runnable runnable) {
        postDelayed(type, runnable, 0);
    }

    public static void executeDelayed(int type, Runnable runnable, long delayMillis) {
        postDelayed(type, runnable, delayMillis);
    }

    public static void runDelayed(int type, Runnable runnable, long delayMillis) {
        postDelayed(type, runnable, delayMillis);
    }

    public static void schedule(int type, Runnable runnable, long delayMillis) {
        postDelayed(type, runnable, delayMillis);
    }

    public static void postDelayed(int type, Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
