/*
 * A process-wide task runner that holds one instance and feeds tasks to a TaskScheduler.
 * initialize builds the instance from a Builder, keeps only enabled tasks, and passes the listener
 * and starting lifecycle to the scheduler; start then hands those tasks over once. Afterwards,
 * dispatch moves the scheduler to a new lifecycle and submit adds single tasks; both are silently
 * ignored before initialize. Builder throws RuntimeException for null or unnamed tasks, duplicate
 * names, and dependent tasks without dependencies.
 */
package com.uc.videomaker.common.startup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskRunner2 {
    public static String NAME = "Jaguar";

    /**
     * Always true here; it is what isEnabled returns.
     */
    private static boolean enabled = true;

    /**
     * Replaced by each initialize call, and read by the static dispatch and submit methods.
     */
    private static TaskRunner2 instance;
    private List<Task> tasks = new ArrayList<>();
    private TaskScheduler scheduler = new TaskScheduler();
    private boolean started = false;

    private TaskRunner2() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    /**
     * With no enabled tasks, started stays false, so start can be called again without throwing.
     */
    public void start() {
        if (started) {
            throw new RuntimeException("Can not rush Jaguar two times");
        }
        if (tasks.size() > 0) {
            scheduler
                    .addTasks(tasks)
                    .dispatchPending();
            started = true;
        }
    }

    public static void dispatch(Lifecycle lifecycle) {
        if (instance != null) {
            instance.scheduler.setLifecycle(lifecycle);
        }
    }

    /**
     * Unlike Builder, this path does not check for duplicate names. A disabled task is filtered
     * out, and the resulting empty list is still passed to the scheduler.
     */
    public static void submit(Task task) {
        if (task == null) {
            return;
        }
        if (task instanceof DependentTask) {
            DependentTask dep = (DependentTask) task;
            if (dep.getDependencies() == null || dep.getDependencies().size() == 0) {
                throw new RuntimeException("Dependency task can not has empty dependency list!");
            }
        }
        if (instance != null) {
            List<Task> input = new ArrayList<>();
            input.add(task);
            List<Task> tasks = filterReady(input);
            instance.scheduler
                    .addTasks(tasks)
                    .resolveDependencies(tasks)
                    .dispatchPending();
        }
    }

    /**
     * Calling this again replaces the instance and drops the old one's tasks and started flag.
     */
    public static TaskRunner2 initialize(Builder builder) {
        instance = new TaskRunner2();
        List<Task> realTasks = filterReady(builder.tasks);
        instance.scheduler.setListener(builder.callback);
        instance.scheduler.setLifecycle(builder.lifecycle);
        instance.tasks.addAll(realTasks);
        return instance;
    }

    // keeps only the tasks that are enabled
    private static List<Task> filterReady(List<Task> tasks) {
        List<Task> realTasks = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            if (task.isEnabled()) {
                realTasks.add(task);
            }
        }
        return realTasks;
    }

    public static class Builder {
        private List<Task> tasks = new ArrayList<>();
        private StatsReporter callback;
        /**
         * Names already added, so that addTask can reject duplicates.
         */
        private Set<String> taskNames = new HashSet<>();
        private Lifecycle lifecycle;

        public Builder setListener(StatsReporter callback) {
            this.callback = callback;
            return this;
        }

        public Builder setLifecycle(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        public Builder addTask(Task task) {
            if (task == null || task.getName() == null) {
                throw new RuntimeException("Can not add null task or no name.");
            }
            if (taskNames.contains(task.getName())) {
                throw new RuntimeException("Task with name:" + task.getName() + " has already exist!");
            }
            if (task instanceof DependentTask) {
                DependentTask dep = (DependentTask) task;
                if (dep.getDependencies() == null || dep.getDependencies().size() == 0) {
                    throw new RuntimeException("Dependency task can not has empty dependency list!");
                }
            }
            tasks.add(task);
            taskNames.add(task.getName());
            return this;
        }

    }
}
