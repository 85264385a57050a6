/*
 * Contract TaskScheduler and TaskRunner use to decide when, where, after what delay and whether a
 * startup job runs.
 */
package com.uc.videomaker.common.startup;

import java.util.concurrent.Executor;

public interface Task {
  void execute();
  String getName();
  boolean isSkippedIn(Lifecycle lifecycle);
  Executor getExecutor();
  boolean runsOnMainThread();
  long getDelayMillis();
  boolean isEnabled(); // 是否可用，默认true
}
