package com.uc.videomaker.common.startup;

import java.util.concurrent.Executor;

/**
 * By default a task runs on the shared pool, with no delay, enabled, and not on the main thread.
 */
public abstract class BaseTask implements Task {

  private String name;

  public BaseTask(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }


  /**
   * A task is active only in its own lifecycle, or in every lifecycle when it returns FULL. The
   * default FULL means the task is never skipped.
   */
  @Override
  public boolean isSkippedIn(Lifecycle lifecycle) {
    int taskLifeOrdinal = lifecycle.ordinal();
    int lifeOrdinal = getLifecycle().ordinal();
    return (taskLifeOrdinal != lifeOrdinal &&
        getLifecycle() != Lifecycle.FULL);
  }

  @Override
  public Executor getExecutor() {
    return ThreadPools.getPoolExecutor();
  }

  public Lifecycle getLifecycle() {
    return Lifecycle.FULL;
  }

  @Override
  public boolean runsOnMainThread() {
    return false;
  }

  @Override
  public long getDelayMillis() {
    return 0;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
