/*
 * Worker pool with a fixed ceiling: execute takes an idle ControlRunnable, growing the pool in
 * steps of minSpareThreads up to maxThreads or blocking when all are busy, and hands it the task.
 * Idle workers sit as a stack in pool[0..idle-1], idle being currentThreadCount -
 * currentThreadsBusy, and each worker returns itself through freeController after a task. A daemon
 * monitor trims idle workers above maxSpareThreads, and shutdown stops idle workers while busy
 * ones stop on return.
 */
package com.drariria.core.threads;

public class ThreadPool
{

	// ----------------------------------------------------- Paramete Values.
	private static final int MAX_THREADS = 200;
	private static final int MAX_THREADS_MIN = 10;
	private static final int MAX_SPARE_THREADS = 50;
	private static final int MIN_SPARE_THREADS = 4;
	private static int maxThreads = MAX_THREADS;
	private static int maxSpareThreads = MAX_SPARE_THREADS;
	private static int minSpareThreads = MIN_SPARE_THREADS;

	// ----------------------------------------------------- Instance Variables

	private static int currentThreadCount = 0;
	private static int currentThreadsBusy = 0;

	private static int waitCount = 0;

	private static boolean stopThePool = false;

	/**
	 * The slots of pool and both counters change only under the pool lock once static setup is
	 * done.
	 */
	private static ControlRunnable[] pool = null;
	static
	{
		adjustLimits();
		pool = new ControlRunnable[maxThreads];

		// Four idle workers with the default limits.
		openThreads(minSpareThreads);

		Thread monitor = new Thread()
		{
			public synchronized void run()
			{
				while (!stopThePool)
				{
					try
					{
						wait(interval);
					}
					catch (InterruptedException ie)
					{
						ie.printStackTrace();
					}
					checkSpareControllers();
				}
			}
		};
		monitor.setDaemon(true);
		monitor.start();
	}

	// --------------------------------------------------------- Public Methods
	public static void execute(Runnable tpr)
	{
		if (tpr == null)
			throw new NullPointerException();
		ControlRunnable c = findControlRunnable();
		c.runIt(tpr);
	}

	public static void shutdown()
	{
		if (stopThePool)
		{
			return;
		}
		synchronized (pool)
		{
			stopThePool = true;
			// num is the top idle index, so the loop stops every idle worker.
			int num = (currentThreadCount - currentThreadsBusy) - 1;
			for (int i = 0; i <= num; i++)
			{
				try
				{
					pool[i].shutdown();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}

			}

			currentThreadCount = 0;
			currentThreadsBusy = 0;
			// Wakes callers blocked in findControlRunnable so they break out and throw.
			pool.notifyAll();
			System.out.println("共关闭线程池中" + num + "个线程");
		}
	}

	// --------------------------------------------------------- Private Methods
	private static long interval = 6 * 60 * 1000; // 6分钟检查

	private static void checkSpareControllers()
	{
		if (stopThePool)
		{
			return;
		}
		synchronized (pool)
		{
			if ((currentThreadCount - currentThreadsBusy) > maxSpareThreads)
			{

				// Pops from the stack top: with 60 threads and 5 busy, toFree is 5 and slots 54
				// down to 50 are stopped and cleared.
				int toFree = currentThreadCount - currentThreadsBusy - maxSpareThreads;
				for (int i = 0; i < toFree; i++)
				{
					ControlRunnable c = pool[currentThreadCount - currentThreadsBusy - 1];
					c.shutdown();
					pool[currentThreadCount - currentThreadsBusy - 1] = null;
					currentThreadCount--;
				}
			}
		}
	}

	private static ControlRunnable findControlRunnable()
	{
		ControlRunnable c = null;

		if (stopThePool)
		{
			throw new IllegalStateException("线程池已被关闭,不能再取得连接.");
		}
		synchronized (pool)
		{
			// Obtain a free controller object
			while (currentThreadsBusy == currentThreadCount)
			{

				// All threads are busy
				if (currentThreadCount < maxThreads)
				{
					// Create a new thread if the limit has not been reached
					openThreads(currentThreadCount + minSpareThreads);
				}
				else
				{

					// Wait for a notification
					System.out.println("线程池 ThreadPool 中已经有" + (++waitCount) + "个线程被阻塞");

					try
					{
						// Woken by freeController's notify or shutdown's notifyAll; the loop
						// checks again because another caller may take the freed worker first.
						pool.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					if (stopThePool)
					{
						break;
					}

				}
			}

			if ((currentThreadCount == 0) || stopThePool)
			{
				throw new IllegalStateException("线程池已被关闭,不能再取得连接.");
			}

			// Takes the top idle worker and clears its slot so it cannot be handed out twice.
			int pos = currentThreadCount - currentThreadsBusy - 1;

			c = pool[pos];
			pool[pos] = null;
			currentThreadsBusy++;
			if (waitCount > 0)
			{
				waitCount--;
			}
		}
		return c;
	}

	private static void openThreads(int desiredSpareThreads)
	{
		int actualNewThreads;
		if (desiredSpareThreads > maxThreads)
		{
			actualNewThreads = maxThreads;
		}
		else
		{
			actualNewThreads = desiredSpareThreads;
		}

		// New workers go right above the current idle ones: with 4 threads all busy,
		// openThreads(8) fills pool[0..3], and each worker starts its own thread.
		for (int i = currentThreadCount; i < actualNewThreads; i++)
		{
			pool[i - currentThreadsBusy] = new ControlRunnable();
		}
		currentThreadCount = actualNewThreads;
	}

	private static void adjustLimits()
	{
		// Clamps the settings into a consistent order: maxThreads 5 becomes 10, and a non-positive
		// spare limit becomes half of the limit above it.
		if (maxThreads <= 0)
		{
			maxThreads = MAX_THREADS;
		}
		else if (maxThreads < MAX_THREADS_MIN)
		{
			maxThreads = MAX_THREADS_MIN;
		}

		if (maxSpareThreads >= maxThreads)
		{
			maxSpareThreads = maxThreads;
		}

		if (maxSpareThreads <= 0)
		{
			if (1 == maxThreads)
			{
				maxSpareThreads = 1;
			}
			else
			{
				maxSpareThreads = maxThreads / 2;
			}
		}

		if (minSpareThreads > maxSpareThreads)
		{
			minSpareThreads = maxSpareThreads;
		}

		if (minSpareThreads <= 0)
		{
			if (1 == maxSpareThreads)
			{
				minSpareThreads = 1;
			}
			else
			{
				minSpareThreads = maxSpareThreads / 2;
			}
		}
	}

	private static void freeController(ControlRunnable c)
	{
		synchronized (pool)
		{
			// After shutdown, a returning worker is stopped instead of pooled.
			if ((currentThreadCount == 0) || stopThePool)
			{
				c.shutdown();
				return;
			}

			currentThreadsBusy--;
			// Pushes the worker onto the new stack top and wakes one blocked caller.
			pool[currentThreadCount - currentThreadsBusy - 1] = c;
			pool.notify();
		}
	}

	private static class ControlRunnable extends Thread
	{
		private Runnable toRun = null;
		private boolean shouldTerminate = false;
		private boolean shouldRun = false;
		ControlRunnable()
		{
			start();
		}

		public void run()
		{
			boolean _shouldRun = false;
			boolean _shouldTerminate = false;
			Runnable _toRun = null;

			while (true)
			{

				synchronized (this)
				{

					while ((!shouldRun) && (!shouldTerminate))
					{
						try
						{
							wait();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// The flags are copied under the worker's monitor so the task itself runs
					// without holding it.
					_shouldRun = shouldRun;
					_shouldTerminate = shouldTerminate;
					_toRun = toRun;
				}

				// Termination wins over a pending task.
				if (_shouldTerminate)
				{
					return;
				}

				if (_shouldRun && (_toRun != null))
				{
					try
					{
						_toRun.run();
					}
					catch (Throwable t)
					{
						// Task failures are printed and swallowed so the worker survives and goes
						// back to the pool.
						t.printStackTrace();
					}

				}

				if (_shouldRun)
				{
					shouldRun = false;
				}
				freeController(this);
			}
		}

		private synchronized void runIt(Runnable toRun)
		{
			this.toRun = toRun;
			shouldRun = true;
			this.notify();
		}

		private synchronized void shutdown()
		{
			shouldTerminate = true;
			this.notify();
		}

	}

}
