/*
 * Runs a unit of work once on a worker thread and delivers its result on the main thread.
 * execute() hands the task to TaskScheduler, which later calls dispatchTask on the main looper.
 * dispatchTask runs the pre-execute hook, wraps run() in a FutureTask and sends it to an executor,
 * by default TaskExecutor's shared pool. When the work ends, normally or by throwing, a message to
 * InternalHandler calls finishTask on the main thread. finishTask runs the callback and
 * post-execute hook unless the work threw.
 */
package com.uc.videomaker.utils.concurrent.task;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask<Result> implements Runnable {

	public enum TaskStatus {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that the task has finished.
		 */
		FINISHED,
	}

	/**
	 * Set when doInBackground throws; finishTask then skips the callback and the post-execute
	 * hook.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();

	/**
	 * Set as the worker starts, so the future's done() can tell whether the worker will post the
	 * result itself.
	 */
	private final AtomicBoolean started = new AtomicBoolean();

	/**
	 * Read and written in dispatchTask and finishTask, which both run on the main looper when the
	 * task goes through execute().
	 */
	private TaskStatus status = TaskStatus.PENDING;
	private Executor executor;

	private InternalHandler handler = null;
	private FutureTask<Result> future = null;
	/**
	 * Written by run() on the worker thread and read when the result is posted.
	 */
	private Result result = null;

	private int threadPriority = android.os.Process.THREAD_PRIORITY_DEFAULT;
	private boolean postToMainLooper = false;

	private Runnable onPreExecuteTask = null;
	private Runnable onPostExecuteTask = null;

	private ResultCallback<Result> callback = null;

	private static class ResultMessage<Data> {
		final BackgroundTask task;
		final Data data;

		ResultMessage(BackgroundTask task, Data data) {
			this.task = task;
			this.data = data;
		}
	}

	public BackgroundTask() {
		handler = new InternalHandler();
	}


	public final void execute() {
		TaskScheduler.getInstance().enqueue(this);
	}



	void dispatchTask() {
		// A task moves from PENDING to RUNNING to FINISHED once; dispatching it a second time
		// throws IllegalStateException.
		if (status != TaskStatus.PENDING) {
			switch (status) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
			}
		}
		status = TaskStatus.RUNNING;

		if (onPreExecuteTask!=null) {
			onPreExecuteTask.run();
		}

		final Callable<Result> worker = new Callable<Result>() {
			@Override
			public Result call() {
				started.set(true);
				try {
					android.os.Process.setThreadPriority(threadPriority);
					BackgroundTask.this.run();
					Binder.flushPendingCommands();
				} catch (Throwable th) {
					cancelled.set(true);
					throw th;
				} finally {
					// In finally so that finishTask runs even when doInBackground throws; result
					// is then still null, because run() never stored it.
					postResult(result);
				}

				return result;
			}
		};

		future = new FutureTask<Result>(worker) {
			@Override
			protected void done() {
				super.done();
				// A future cancelled before its worker started never reaches the worker's finally
				// block, so the null result is posted here instead; once started, the worker has
				// already posted it.
				if (!started.get()) {
					postResult(result);
				}
			}
		};

		if (postToMainLooper) {
			handler.post(future);
		} else {
			if (executor==null){
				executor = TaskExecutor.executor;
			}
			executor.execute(future);
		}
	}

	private void postResult(Result result) {
		Message msg = handler.obtainMessage(InternalHandler.MESSAGE_POST_COMPLETE,
				new ResultMessage<Result>(this, result));
		msg.sendToTarget();
	}

	private void finishTask(Result result) {
		if (!cancelled.get()) {
			if (callback!=null) {
				callback.onResult(result);
			}
			if (onPostExecuteTask != null) {
				onPostExecuteTask.run();
			}
		}
		status = TaskStatus.FINISHED;
	}

	@Override
	public final void run() {
		result = doInBackground();
	}

	public static BackgroundTask create(final Runnable task) {
		return new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				task.run();
				return null;
			}
		};
	}

	/**
	 * Wraps a Runnable as a task whose result is always null, ready for Builder to add hooks and a
	 * callback.
	 */
	public static Builder createBuilder(final Runnable task) {
		BackgroundTask<Object> t = new BackgroundTask<Object>() {
			@Override
			protected Object doInBackground() {
				task.run();
				return null;
			}
		};
		return new Builder<Object>(t);
	}

	public static <T> Builder<T> builder(BackgroundTask<T> task) {
		return new Builder<T>(task);
	}

	protected abstract Result doInBackground();

	protected void onProgressUpdate(int progress) {
	}

	/**
	 * Sets fields on the wrapped task itself, and build() returns that same instance, so
	 * configuration must happen before execute().
	 */
	public static final class Builder<T> {
		private BackgroundTask<T> task;
		private Builder(BackgroundTask task) {
			this.task = task;
		}

		public Builder setOnPreExecute(Runnable r) {
			this.task.onPreExecuteTask = r;
			return this;
		}

		public Builder setOnPostExecute(Runnable r) {
			this.task.onPostExecuteTask = r;
			return this;
		}

		public Builder setCallback(ResultCallback<T> r) {
			this.task.callback = r;
			return this;
		}

		public BackgroundTask build() {
			return this.task;
		}
	}

	/**
	 * Bound to the main looper, so finishTask and onProgressUpdate always run on the main thread;
	 * progress messages must carry an Integer.
	 */
	private static class InternalHandler extends Handler {
		private static final int MESSAGE_POST_COMPLETE = 1;
		private static final int MESSAGE_POST_PROGRESS = 2;

		public InternalHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			ResultMessage<?> result = (ResultMessage<?>) msg.obj;
			switch (msg.what) {
				case MESSAGE_POST_COMPLETE:
					result.task.finishTask(result.data);
					break;
				case MESSAGE_POST_PROGRESS:
					result.task.onProgressUpdate(((Integer) result.data).intValue());
					break;
			}
		}
	}
}
