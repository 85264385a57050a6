/*
 * Adds a latch sized by the dependency count, counted down by TaskScheduler and awaited by
 * TaskRunner.
 */
package com.uc.videomaker.common.startup;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class DependentTask extends BaseTask {
  private CountDownLatch latch;

  public DependentTask(String name) {
    super(name);
    // getDependencies() runs during construction, so it must not read fields the subclass
    // constructor sets.
    this.latch = new CountDownLatch(getDependencies().size());
  }

  abstract public List<String> getDependencies();

  public final void await() throws InterruptedException {
    latch.await();
  }

  public final void countDown() {
    latch.countDown();
  }

  public final long getCount() {
    return latch.getCount();
  }
}
