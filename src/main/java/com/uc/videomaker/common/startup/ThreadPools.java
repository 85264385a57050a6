/*
 * Provides the two executors startup tasks run on: a lazily created worker pool and a wrapper that
 * posts to the main looper. The pool is rebuilt whenever it is null or shut down, and
 * getMainExecutor keeps returning one instance, which TaskScheduler relies on when it compares a
 * task's executor with it by identity.
 */
package com.uc.videomaker.common.startup;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
  private static ThreadPoolExecutor poolExecutor;
  private static Executor mainExecutor;

  public static Executor getPoolExecutor() {
    if (poolExecutor == null || poolExecutor.isShutdown()) {
      int cpuCount = Runtime.getRuntime().availableProcessors();
      // Core and maximum size are both CPU count + 1, e.g. 5 threads on 4 cores; with an unbounded
      // queue, extra work waits instead of creating threads or being rejected.
      poolExecutor = new ThreadPoolExecutor(cpuCount + 1, cpuCount + 1, 5, TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory());
      // Lets even core threads end after 5 s idle, so the pool holds no threads once startup work
      // stops.
      poolExecutor.allowCoreThreadTimeOut(true);
    }
    return poolExecutor;
  }

  public static Executor getMainExecutor() {
    if (mainExecutor == null) {
      mainExecutor = new MainThreadExecutor();
    }

    return mainExecutor;
  }

  private static class PoolThreadFactory implements ThreadFactory {
    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    /**
     * Names threads jaguar-pool-N-thread-M, where N counts factories and M counts threads within
     * one factory.
     */
    public PoolThreadFactory() {
      SecurityManager s = System.getSecurityManager();
      group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
      namePrefix = "jaguar-pool-" + poolNumber.getAndIncrement() + "-thread-";
    }

    public Thread newThread(Runnable r) {
      Thread t =
          new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0 /* stack size */);
      // Threads are forced to non-daemon and normal priority whatever the creating thread had.
      if (t.isDaemon()) {
        t.setDaemon(false);
      }
      if (t.getPriority() != Thread.NORM_PRIORITY) {
        t.setPriority(Thread.NORM_PRIORITY);
      }
      return t;
    }
  }

  public static class MainThreadExecutor implements Executor {
    /**
     * Bound to the main looper, so commands run on the main thread whichever thread built the
     * executor.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
      handler.post(command);
    }

    /**
     * Used by TaskScheduler for delayed main-thread tasks.
     */
    public void postDelayed(Runnable runnable, long delay) {
      handler.postDelayed(runnable, delay);
    }
  }
}
