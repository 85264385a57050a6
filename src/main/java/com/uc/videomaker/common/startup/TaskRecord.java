/*
 * Timing of one task run, built by TaskRunner and stored by TaskScheduler, which keeps one per
 * task name and reads runThreadTime and dependOn to find slow tasks and slow dependency paths. All
 * times are in milliseconds.
 */
package com.uc.videomaker.common.startup;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskRecord {
  public String taskName;
  // 表示从准备要去开始执行当前任务，到实际开始执行任务前，等待的时间。
  public long waitTime;
  // 表示任务被延迟执行的时间，该delay不会占用CPU。
  public long delayTime;
  // 表示执行任务的运行时间（wallTime），不包含delay
  public long runTime;
  // 表示execute实际运行的线程时间，不包含delay时间。
  public long runThreadTime;
  // 该任务从准备开始执行，到任务结束的时间，包含前面三种时间
  public long totalTime;
  /**
   * Empty unless the task is a DependentTask, in which case TaskRunner replaces it with the
   * dependency names that summarize turns into graph edges.
   */
  public List<String> dependOn = new ArrayList<>();

  public TaskRecord(String taskName, long waitTime, long delayTime, long runTime, long runThreadTime, long totalTime) {
    this.taskName = taskName;
    this.waitTime = waitTime;
    this.delayTime = delayTime;
    this.runTime = runTime;
    this.runThreadTime = runThreadTime;
    this.totalTime = totalTime;
  }

  @Override public String toString() {
    return "JRecord{" + "taskName='" + taskName + '\'' + ", dependOn=" + TextUtils.join(",", dependOn) + ", waitTime=" + waitTime
        + ", delayTime=" + delayTime + ", runTime=" + runTime + ", runThreadTime=" + runThreadTime + ", totalTime=" + totalTime + '}';
  }
}
