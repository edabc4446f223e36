/*
 * Runs tasks on a pool that grows without bound: a SynchronousQueue hands each task straight to an
 * idle thread or a new one, and threads idle for sixty seconds end. startPool and stopPool do
 * nothing when already in that state, and they share one lock with execute, so execute throws
 * IllegalStateException before a start or after a stop.
 */
package com.evdedex.core.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 系统线程池: startPool 之后 execute 的任务由池中线程运行, 空闲线程一分钟后回收, stopPool 后不再接收任务。
 */
public class ThreadPool {
	private final boolean daemon;
	private ExecutorService executor;

	protected ThreadPool(boolean daemon) {
		this.daemon = daemon;
	}

	protected synchronized void startPool() {
		if (executor != null)
			return;
		// Threads are numbered per start, so names run kingle-pool-1, kingle-pool-2 and so on, and
		// a restart counts from 1 again.
		final AtomicInteger count = new AtomicInteger();
		executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "kingle-pool-" + count.incrementAndGet());
						t.setDaemon(daemon);
						return t;
					}
				});
	}

	protected synchronized void stopPool() {
		if (executor != null) {
			// shutdown lets running tasks finish, and clearing the field lets a later startPool
			// build a new executor.
			executor.shutdown();
			executor = null;
		}
	}

	public synchronized void execute(Runnable r) {
		if (executor == null)
			throw new IllegalStateException("线程池未启动");
		executor.execute(r);
	}
}
