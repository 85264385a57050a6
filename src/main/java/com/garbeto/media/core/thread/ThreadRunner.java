/*
 * Hands each runnable to one shared cached pool, which reuses idle threads and starts new ones
 * when none is free.
 */
package com.garbeto.media.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread.
 */
public class ThreadRunner {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
