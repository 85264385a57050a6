/*
 * Buffers background tasks on the main thread and feeds them to TaskExecutor's pool at a pace that
 * keeps its 128-slot queue from filling. enqueue moves the task onto the main looper, appends it
 * to pendingTasks and dispatches one task unless the pool queue already holds 127. Every queue
 * read by a worker triggers onQueueChanged, which schedules dispatchRunnable to refill from
 * pendingTasks. pendingTasks is only touched on the main thread, so it needs no lock.
 */
package com.uc.videomaker.utils.concurrent.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * <p>
 * 背景任务调度器
 * </p>
 */
public class TaskScheduler implements TaskExecutor.QueueListener {

    private final ArrayDeque<BackgroundTask<?>> pendingTasks = new ArrayDeque<BackgroundTask<?>>();
    private Handler handler = new Handler(Looper.getMainLooper());



    private static final int HIGH_QUEUED_TASK = 127;
    private static final int NORMAL_QUEUED_TASK = 64;

    static TaskScheduler getInstance() {
        return Holder.instance;
    }

    private static final class Holder {
        private static final TaskScheduler instance = new TaskScheduler();
    }

    private TaskScheduler() {
        TaskExecutor.setListener(this);
    }

    void enqueue(final BackgroundTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingTasks.offer(task);
                dispatchNext();
            }
        });
    }

    private void dispatchNext() {
        int queueSize = TaskExecutor.getQueueSize();
        if (queueSize >= HIGH_QUEUED_TASK) {
            return;
        }
        runNext();
    }

    private Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingTasks.size() <= 0) {
                return;
            }
            int queueSize = TaskExecutor.getQueueSize();
            if (queueSize >= NORMAL_QUEUED_TASK) {
                return;
            }
            // This loop is reached only when fewer than 64 tasks are queued, so adding up to 64
            // more keeps the queue at most 63 + 64 = 127.
            for (int i = 0; i < NORMAL_QUEUED_TASK; i++) {
                if (!runNext()) {
                    break;
                }
            }
        }
    };

    private boolean runNext() {
        final BackgroundTask<?> task = pendingTasks.poll();
        if (task == null) {
            return false;
        }
        task.dispatchTask();
        return true;
    }

    @Override
    public void onQueueChanged() {
        // Called on worker threads; removing before posting collapses a burst of changes into one
        // pending refill.
        handler.removeCallbacks(dispatchRunnable);
        handler.post(dispatchRunnable);
    }
}
