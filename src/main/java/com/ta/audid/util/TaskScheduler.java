/*
 * Runs background work on one lazily created scheduled pool of three minimum-priority threads,
 * reached through the static getter by the singleton instance. Callers pass back the future from
 * an earlier schedule call, so that older task is cancelled before the new one is queued. Threads
 * are numbered from a counter shared by the whole process.
 */
package com.ta.audid.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskScheduler {
    private static ScheduledExecutorService scheduledExecutor = null;
    private static TaskScheduler instance = null;

    /**
     * Synchronized so that concurrent first calls create only one pool; nothing in this class
     * shuts the pool down.
     */
    private static synchronized ScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(3, new TaskScheduler.NamedThreadFactory(Thread.MIN_PRIORITY));
        }
        return scheduledExecutor;
    }

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /**
     * Cancels a still-running earlier task with interruption, then queues runnable to run once
     * after delay milliseconds.
     */
    public final ScheduledFuture scheduleOnce(ScheduledFuture future, Runnable runnable, long delay) {
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }

        return this.getScheduledExecutor().schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Unlike scheduleOnce, this cancels the earlier task without interrupting a run already in
     * progress.
     */
    public final ScheduledFuture scheduleRepeating(ScheduledFuture future, Runnable runnable, long delay, long interval) {
        if (future != null && !future.isDone()) {
            future.cancel(false);
        }
        return getScheduledExecutor().scheduleAtFixedRate(runnable, delay, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Errors from submit, such as a rejection, are printed and dropped, so the caller gets neither
     * a future nor a failure signal.
     */
    public void execute(Runnable run) {
        try {
            getScheduledExecutor().submit(run);
        } catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    private static final AtomicInteger threadCounter = new AtomicInteger();

    static class NamedThreadFactory implements ThreadFactory {
        private int priority;

        public NamedThreadFactory(int priority) {
            this.priority = priority;
        }

        /**
         * Names threads "utdid:" plus a counter that starts at 0, giving utdid:0, utdid:1 and so
         * on.
         */
        public Thread newThread(Runnable r) {
            int threadId = threadCounter.getAndIncrement();
            Thread thread = new Thread(r, "utdid:" + threadId);
            thread.setPriority(priority);
            return thread;
        }
    }

}
