/*
 * Receives TaskScheduler's startup summary as alternating key and value arguments.
 */
package com.uc.videomaker.common.startup;

public interface StatsReporter {
  void report(Object... params);
}
