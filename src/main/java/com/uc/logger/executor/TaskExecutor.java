package com.uc.logger.executor;

import com.uc.stats.task.TaskRunner;

/**
 * Runs event assembly on the logger's worker thread (see TaskRunner).
 */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        TaskRunner.getInstance().post(runnable);
    }
}
