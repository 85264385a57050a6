package com.uc.stats.task;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The logger's single worker thread. LogManager, LogSender and the events' TaskExecutor all run
 * here, so the sender's state is only touched from this thread.
 */
public class TaskRunner {
    private static final TaskRunner instance = new TaskRunner();
    private final Handler handler;

    private TaskRunner() {
        HandlerThread thread = new HandlerThread("mack_log");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static TaskRunner getInstance() {
        return instance;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
