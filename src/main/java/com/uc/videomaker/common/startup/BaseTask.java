/*
 * Supplies Task defaults: the shared worker pool, off the main thread, no delay, enabled, and the
 * FULL lifecycle; subclasses supply execute().
 */
package com.uc.videomaker.common.startup;

import java.util.concurrent.Executor;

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
   * A FULL task is never skipped; any other runs only in its own phase, e.g. a
   * MainActivity_onCreate task is skipped at Application_onCreate.
   */
  @Override
  public boolean isSkippedIn(Lifecycle lifecycle) {
    int currentOrdinal = lifecycle.ordinal();
    int taskOrdinal = getLifecycle().ordinal();
    return (currentOrdinal != taskOrdinal &&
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
