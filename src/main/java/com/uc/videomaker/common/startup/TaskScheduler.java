/*
 * Holds startup tasks in a main-thread list and a background list and dispatches each one not
 * skipped in the current lifecycle: background tasks first through their executors, then
 * main-thread tasks inline on the caller. Each list is put in dependency order before dispatch and
 * dispatched tasks leave it, while skipped ones wait for a later setLifecycle or dispatchPending.
 * TaskRunner reports back through setTaskFinished, notifyDependents and pushRecord, and once every
 * task has a record and is finished, slow tasks and slow dependency paths go to the StatsReporter.
 * allTasks doubles as the lock for the lists, records and lifecycle.
 */
package com.uc.videomaker.common.startup;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class TaskScheduler {

  /**
   * Pending lists holding only tasks not yet dispatched.
   */
  private List<Task> backgroundTasks = new ArrayList<>();
  private List<Task> mainTasks = new ArrayList<>();

  /**
   * Every task ever added, in add order, and the monitor that guards the pending lists, records
   * and lifecycle.
   */
  private final List<Task> allTasks = Collections.synchronizedList(new ArrayList<Task>());
  /**
   * Holds at most one record per task name, since pushRecord drops an earlier record with the same
   * name.
   */
  private List<TaskRecord> records = Collections.synchronizedList(new LinkedList<TaskRecord>());
  /**
   * Concurrent so TaskRunner threads can mark tasks finished without the allTasks lock; addTasks
   * puts each task here as false, so get() on an added task is never null.
   */
  private Map<Task, Boolean> finished = new ConcurrentHashMap<>();

  /**
   * Until the first setLifecycle, only FULL and INIT tasks count as active for dispatchPending.
   */
  private Lifecycle lifecycle = Lifecycle.INIT;
  private StatsReporter listener;

  /**
   * Null or empty input is ignored; each task goes to the list for its thread and is marked
   * unfinished, so a task added twice is reset to unfinished.
   */
  TaskScheduler addTasks(List<Task> tasks) {
    if (tasks == null || tasks.size() <= 0) {
      return this;
    }

    synchronized (allTasks) {
      for (Task task : tasks) {
        if (task.runsOnMainThread()) {
          mainTasks.add(task);
        } else {
          backgroundTasks.add(task);
        }

        finished.put(task, false);
      }
      allTasks.addAll(tasks);
    }

    return this;
  }

  /**
   * Counts down dependencies that already finished, which notifyDependents cannot reach for a task
   * added after they ran, since it only walks tasks present in finished at that moment.
   */
  TaskScheduler resolveDependencies(List<Task> subTasks) {
    if (subTasks == null || subTasks.size() <= 0) {
      return this;
    }

    synchronized (allTasks) {
      for (Task subTask : subTasks) {
        if (subTask instanceof DependentTask) {
          DependentTask dependentTask = (DependentTask) subTask;
          // 已完成的依赖任务直接计数
          for (String dependency : dependentTask.getDependencies()) {
            for (Task task : allTasks) {
              if (dependency.equals(task.getName()) && finished.get(task)) {
                dependentTask.countDown();
                if (TaskRunner2.isEnabled()) {
                  Log.i(TaskRunner2.NAME,
                      "task[" + dependentTask.getName() + "] depend on task[" + dependency
                          + "] has done!");
                }
                // Stops after the first finished task with this name, so repeated names count a
                // dependency only once.
                break;
              }
            }
          }
        }
      }
    }

    return this;
  }

  /**
   * Counts down every task that lists this task's name. TaskRunner calls this once per run. It reads
   * the concurrent finished map, not allTasks, so a background task can free a main task that waits
   * in runImmediate while the allTasks lock is held.
   */
  void notifyDependents(Task task) {
    for (Task item : finished.keySet()) {
      if (item instanceof DependentTask && ((DependentTask) item).getDependencies()
          .contains(task.getName())) {
        ((DependentTask) item).countDown();
      }
    }
  }

  /**
   * Background tasks are handed out before main-thread ones so workers can progress while a main
   * task waits in runImmediate. The lock is held throughout, so a background TaskRunner reaching
   * pushRecord blocks until this returns, having already called notifyDependents.
   */
  void setLifecycle(Lifecycle lifecycle) {
    synchronized (allTasks) {
      if (TaskRunner2.isEnabled()) {
        Log.i(TaskRunner2.NAME,
            "set lifecycle:" + lifecycle + ", last lifecycle:" + this.lifecycle + ", task size:"
                + allTasks.size());
      }
      this.lifecycle = lifecycle;

      runAsync(backgroundTasks, this.lifecycle);
      runImmediate(mainTasks, this.lifecycle);
    }
  }

  /**
   * Dispatches tasks added since the last dispatch at the current lifecycle, in the same order as
   * setLifecycle.
   */
  void dispatchPending() {
    synchronized (allTasks) {
      runAsync(backgroundTasks, lifecycle);
      runImmediate(mainTasks, lifecycle);
    }
  }

  void setListener(StatsReporter listener) {
    this.listener = listener;
  }

  void setTaskFinished(Task task, boolean isFinished) {
    finished.put(task, isFinished);
  }

  /**
   * Returns true only when recordCount equals the task count and every task is marked finished.
   */
  private boolean allFinished(int recordCount) {
    synchronized (allTasks) {
      if (recordCount != allTasks.size()) {
        return false;
      }

      for (int i = 0; i < allTasks.size(); i++) {
        Task task = allTasks.get(i);
        if (!finished.get(task)) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * A delayed task whose executor is the exact main executor instance is posted with postDelayed,
   * so its TaskRunner finds the delay spent; others go to their executor at once and TaskRunner
   * sleeps the delay on that thread.
   */
  private void runAsync(List<Task> tasks, Lifecycle lifecycle) {
    if (tasks.size() > 0) {
      if (TaskRunner2.isEnabled()) {
        Log.i(TaskRunner2.NAME, "Start run after tasks.");
      }

      List<Task> dagSortedTasks = sortTasks(tasks);
      List<Task> processed = new ArrayList<>();
      for (int i = 0; i < dagSortedTasks.size(); i++) {
        Task task = dagSortedTasks.get(i);
        if (task.isSkippedIn(lifecycle)) {
          if (TaskRunner2.isEnabled()) {
            Log.i(TaskRunner2.NAME,
                "task[" + task.getName() + "] is not active in lifecycle:" + lifecycle);
          }
          continue;
        }

        if (task.getDelayMillis() > 0 && task.getExecutor() == ThreadPools.getMainExecutor()) {
          if (TaskRunner2.isEnabled()) {
            Log.i(TaskRunner2.NAME,
                "task [" + task.getName() + "] is an UI and delay task.");
          }
          ThreadPools.MainThreadExecutor executor = (ThreadPools.MainThreadExecutor) task.getExecutor();
          executor.postDelayed(createRunner(task), task.getDelayMillis());
        } else {
          task.getExecutor().execute(createRunner(task));
        }

        processed.add(task);
      }

      // Removal happens after the loop, which walks the sorted copy, and only for dispatched
      // tasks, so skipped tasks stay pending.
      tasks.removeAll(processed);
    }
  }

  /**
   * Runs each active task on the calling thread in dependency order, so each delay sleep and
   * dependency wait blocks the caller.
   */
  private void runImmediate(List<Task> tasks, Lifecycle lifecycle) {
    if (tasks.size() > 0) {
      if (TaskRunner2.isEnabled()) {
        Log.i(TaskRunner2.NAME, "Start run immediate tasks.");
      }

      List<Task> dagSortedTasks = sortTasks(tasks);
      List<Task> processed = new ArrayList<>();
      for (int i = 0; i < dagSortedTasks.size(); i++) {
        Task task = dagSortedTasks.get(i);
        if (task.isSkippedIn(lifecycle)) {
          if (TaskRunner2.isEnabled()) {
            Log.i(TaskRunner2.NAME,
                "task[" + task.getName() + "] is not active in lifecycle:" + lifecycle);
          }
          continue;
        }

        createRunner(task).run();
        processed.add(task);
      }

      tasks.removeAll(processed);
    }
  }

  private TaskRunner createRunner(Task task) {
    return new TaskRunner(task, this);
  }

  /**
   * Edges only link tasks in the same list, e.g. [A, B depending on A] adds edge 0 to 1 and sorts
   * to [A, B]; a dependency outside the list adds no edge and is left to the latch. A cycle makes
   * sort() throw IllegalStateException.
   */
  private List<Task> sortTasks(List<Task> tasks) {
    TopologicalSorter topologicalSorter = new TopologicalSorter(tasks.size());
    for (int i = 0; i < tasks.size(); i++) {
      Task task = tasks.get(i);
      if (task instanceof DependentTask) {
        List<String> dependencies = ((DependentTask) task).getDependencies();
        for (String dependency : dependencies) {
          int dependIndex = indexOfTask(dependency, tasks);
          if (dependIndex >= 0) {
            topologicalSorter.addEdge(dependIndex, i);
          }
        }
      }
    }

    List<Integer> order = topologicalSorter.sort();
    List<Task> dagSortedTasks = new ArrayList<>();
    for (int i = 0; i < order.size(); i++) {
      dagSortedTasks.add(tasks.get(order.get(i)));
    }

    return dagSortedTasks;
  }

  /**
   * Returns the first task with that name, or -1 when the name is not in this list.
   */
  private int indexOfTask(String taskName, List<Task> tasks) {
    for (int i = 0; i < tasks.size(); i++) {
      if (taskName.equals(tasks.get(i).getName())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Replaces any earlier record with the same name, then passes the record count to allFinished,
   * which also needs every task marked finished.
   */
  public void pushRecord(TaskRecord record) {
    synchronized (allTasks) {
      if (records.size() > 0) {
        for (int i = 0; i < records.size(); i++) {
          if (records.get(i).taskName.equals(record.taskName)) {
            records.remove(i);       // 避免重复的记录
            break;
          }
        }
      }

      records.add(record);

      boolean allFinished = allFinished(records.size());
      if (TaskRunner2.isEnabled()) {
        Log.i(TaskRunner2.NAME,
            "pushJRecord task:" + record.taskName + ", allDone:" + allFinished);
      }

      if (allFinished && listener != null) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < records.size(); i++) {
          TaskRecord item = records.get(i);
          // Tasks over 200 ms of thread time are joined as name[ms] with commas, e.g.
          // a[250ms],b[310ms].
          if (item.runThreadTime > 200) {
            if (builder.length() == 0) {
              builder.append(item.taskName).append("[").append(item.runThreadTime).append("ms]");
            } else {
              builder.append(",").append(item.taskName).append("[").append(item.runThreadTime)
                  .append(
                      "ms]");
            }

            if (TaskRunner2.isEnabled()) {
              Log.i(TaskRunner2.NAME,
                  "task[" + item.taskName + "] cost [" + item.runThreadTime + "ms]");
            }
          }
        }

        // The path summary runs on the worker pool, so the runner thread does not enumerate paths
        // while holding the lock.
        ThreadPools.getPoolExecutor().execute(new Runnable() {
          @Override
          public void run() {
            summarize(builder);
          }
        });
      }
    }
  }

  /**
   * Copies the records under the lock, links each record to those it depends on, then sums
   * runThreadTime along every root-to-leaf path. Paths over 500 ms are joined with " -> " and
   * their cost, e.g. A at 300 ms then B at 250 ms gives "A -> B[550ms]".
   */
  private void summarize(StringBuilder taskSummary) {
    if (TaskRunner2.isEnabled()) {
      Log.i(TaskRunner2.NAME, "start summary startup task");
    }

    final List<TaskRecord> records;
    synchronized (allTasks) {
      records = new ArrayList<>(this.records);
    }

    TopologicalSorter sorter = new TopologicalSorter(records.size());
    for (int i = 0; i < records.size(); i++) {
      TaskRecord record = records.get(i);
      List<String> dependencies = record.dependOn;
      for (String dependent : dependencies) {
        int dependIndex = indexOfRecord(dependent, records);
        if (dependIndex >= 0) {
          sorter.addEdge(dependIndex, i);
        }
      }
    }

    Set<List<Integer>> allOrders = sorter.findAllPaths();
    StringBuilder slowPaths = new StringBuilder();
    for (List<Integer> orders : allOrders) {
      StringBuilder path = new StringBuilder();
      long cost = 0;
      for (int i = 0; i < orders.size(); i++) {
        TaskRecord record = records.get(orders.get(i));

        if (path.length() == 0) {
          path.append(record.taskName);
        } else {
          path.append(" -> ").append(record.taskName);
        }

        cost += record.runThreadTime;
      }

      if (cost > 500) {
        if (slowPaths.length() == 0) {
          slowPaths.append(path).append("[").append(cost).append("ms]");
        } else {
          slowPaths.append(",").append(path).append("[").append(cost).append("ms]");
        }
      }

      path.append(", cost:[").append(cost).append("]ms");
      if (TaskRunner2.isEnabled()) {
        Log.i(TaskRunner2.NAME, path.toString());
      }
    }

    // Keys and values alternate: consume_tasks with the slow-task list, then consume_path with the
    // slow paths; either list may be empty.
    if (listener != null) {
      listener.report("consume_tasks", taskSummary.toString(), "consume_path", slowPaths.toString());
    }
  }

  /**
   * Returns the first record with that name or -1, so a dependency without a record adds no edge.
   */
  private static int indexOfRecord(String taskName, List<TaskRecord> records) {
    for (int i = 0; i < records.size(); i++) {
      if (taskName.equals(records.get(i).taskName)) {
        return i;
      }
    }
    return -1;
  }
}
