package com.uc.log.core.thread;

import com.uc.stats.task.TaskRunner;

/**
 * Delayed work of the log core, on the logger's worker thread (see TaskRunner).
 */
public class ThreadManager {
    private static final ThreadManager instance = new ThreadManager();

    public static ThreadManager getInstance() {
        return instance;
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        TaskRunner.getInstance().postDelayed(runnable, delayMillis);
    }
}
