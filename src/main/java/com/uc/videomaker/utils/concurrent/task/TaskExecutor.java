/*
 * Provides the shared thread pool for background tasks and reports queue activity to one static
 * listener, which TaskScheduler registers so it can refill the queue. Core and maximum size are
 * both processor count plus one, and because core threads may time out, every thread exits after
 * 60 idle seconds. The work queue holds at most 128 tasks. Once it is full and all threads are
 * busy, execute rejects new work with RejectedExecutionException.
 */
package com.uc.videomaker.utils.concurrent.task;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * 线程池，工作队列容量为 128，队列内容变化时通知 {@link QueueListener}。
 * </p>
 */
public class TaskExecutor {

	/**
	 * Names threads with a fixed prefix and a counter starting at 1.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "ElveRix #" + counter.getAndIncrement());
		}
	};

	/**
	 * The retrieval and removal overrides notify the listener after each call, even when nothing
	 * was removed, such as a timed poll returning null or a peek. offer is not overridden, so
	 * adding work notifies nobody. Because core threads can time out, idle workers wait with the
	 * timed poll.
	 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128) {
		@Override
		public Runnable take() throws InterruptedException {
			Runnable task = super.take();
			if (listener != null) {
				listener.onQueueChanged();
			}
			return task;
		}

		@Override
		public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
			Runnable task = super.poll(timeout, unit);
			if (listener != null) {
				listener.onQueueChanged();
			}
			return task;
		}

		@Override
		public Runnable poll() {
			Runnable task = super.poll();
			if (listener != null) {
				listener.onQueueChanged();
			}
			return task;
		}

		@Override
		public Runnable peek() {
			Runnable task = super.peek();
			if (listener != null) {
				listener.onQueueChanged();
			}
			return task;
		}

		@Override
		public boolean remove(Object o) {
			boolean result = super.remove(o);
			if (listener != null) {
				listener.onQueueChanged();
			}
			return result;
		}

		@Override
		public Runnable remove() {
			Runnable task = super.remove();
			if (listener != null) {
				listener.onQueueChanged();
			}
			return task;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			if (collection == null) {
				return false;
			}
			boolean result = super.removeAll(collection);
			if (listener != null) {
				listener.onQueueChanged();
			}
			return result;
		}

		@Override
		public void clear() {
			super.clear();
			if (listener != null) {
				listener.onQueueChanged();
			}
		}
	};

	static final Executor executor = new ThreadPoolExecutor(PoolConfig.corePoolSize, PoolConfig.maxPoolSize,
			60L, TimeUnit.SECONDS, workQueue, threadFactory);

	static {
		((ThreadPoolExecutor)executor).allowCoreThreadTimeOut(true);
	}

	static int getQueueSize() {
		return workQueue.size();
	}

	interface QueueListener {
		void onQueueChanged();
	}

	static QueueListener listener;

	static void setListener(QueueListener listener) {
		TaskExecutor.listener = listener;
	}
}
