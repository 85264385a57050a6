/*
 * Runs one task: it sleeps off any remaining delay, waits on a DependentTask's latch, executes the
 * task, then reports back to TaskScheduler. The task is marked finished and its dependents counted
 * down before the timing record is pushed, so waiting tasks are released as soon as execute()
 * returns. It runs on whichever thread calls run(), so on the main thread the sleep and the wait
 * block that thread.
 */
package com.uc.videomaker.common.startup;

import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;

/**
 * 任务具体执行器，除了直接执行任务本身外，增加了如等待依赖任务执行完毕后才能有下一步，
 * 延时执行等等其他的功能。
 */
class TaskRunner implements Runnable {
  private Task task;
  private TaskScheduler scheduler;
  private long createdTime;

  public TaskRunner(Task task, TaskScheduler scheduler) {
    this.task = task;
    this.scheduler = scheduler;
    // Creation time lets run() subtract time already spent queued or posted from the task's delay.
    this.createdTime = System.currentTimeMillis();
  }

  @Override public void run() {
    if (TaskRunner2.isEnabled()) {
      Log.i(TaskRunner2.NAME, "start run [" + task.getName() + "] on " + Thread.currentThread()
          .getName());
    }

    long startTime = System.currentTimeMillis();
    // Only the remaining delay is slept, e.g. a 300 ms delay with 100 ms already spent queued
    // sleeps 200 ms, while a task posted with postDelayed arrives with about its delay spent. The
    // value can go negative, e.g. -30 for no delay and 30 ms queued, and that is what the record
    // stores as delayTime.
    long delayed = System.currentTimeMillis() - this.createdTime;
    long delayMillis = task.getDelayMillis() - delayed;
    if (delayMillis > 0) {
      if (TaskRunner2.isEnabled()) {
        Log.i(TaskRunner2.NAME,
            "task[" + task.getName() + "] delay " + delayMillis + " ms to run");
      }
      SystemClock.sleep(delayMillis);
    }

    if (task instanceof DependentTask) {
      DependentTask dependentTask = ((DependentTask) task);
      // A zero count means every dependency has already counted down, so nothing is awaited.
      if (dependentTask.getCount() > 0) {
        if (TaskRunner2.isEnabled()) {
          Log.i(TaskRunner2.NAME, "jworker with task [" + task.getName()
              + "] is going to wait dependency tasks:" + TextUtils.join(",",
              dependentTask.getDependencies()));
        }

        try {
          dependentTask.await();
        } catch (InterruptedException e) {
          if (TaskRunner2.isEnabled()) {
            Log.e(TaskRunner2.NAME, "jworker with task [" + task.getName()
                + "] run error when waiting:" + Log.getStackTraceString(e));
          }
        }
      }
    }

    if (TaskRunner2.isEnabled()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        Trace.beginSection(task.getName());
      }
    }

    long prepareToRun = System.currentTimeMillis();
    long prepareToRunThread = SystemClock.currentThreadTimeMillis();
    task.execute();
    long finishRun = System.currentTimeMillis();
    long finishRunThread = SystemClock.currentThreadTimeMillis();
    // Finished is set before dependents are counted down and before pushRecord, so allFinished in
    // pushRecord already sees this task as done.
    scheduler.setTaskFinished(task, true);
    scheduler.notifyDependents(task); // 通知其他任务执行
    // The sleep is taken out, e.g. 200 ms of sleep plus 50 ms of latch wait gives prepareToRun -
    // startTime = 250 and waitTime = 50.
    final long waitTime = (prepareToRun - startTime) - (delayMillis > 0 ? delayMillis : 0);
    final long runTime = finishRun - prepareToRun;
    final long runThreadTime = finishRunThread - prepareToRunThread;
    long totalTime = System.currentTimeMillis() - startTime;
    TaskRecord record = new TaskRecord(task.getName(), waitTime, delayMillis, runTime, runThreadTime, totalTime);
    if (task instanceof DependentTask) {
      record.dependOn = ((DependentTask) task).getDependencies();
    }
    scheduler.pushRecord(record);  // Record run time
    if (TaskRunner2.isEnabled()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        Trace.endSection();
      }
      Log.i(TaskRunner2.NAME, "finish run [" + task.getName() + "], waitTime:" + waitTime
          + ", delayTime:" + delayMillis
          + ", runTime:" + runTime
          + ", runThreadTime:" + runThreadTime
          + ", totalTime:" + totalTime);
    }
  }

}
