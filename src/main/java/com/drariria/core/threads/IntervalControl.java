/*
 * Runs registered Interval tasks on ThreadPool at their own periods: addInterval stores each task
 * with its next due time in parallel arrays and starts a polling thread, each poller wakes at
 * least once per shortest interval so check can submit overdue tasks, and shutdown sets the stop
 * flag and wakes the pollers.
 */
package com.drariria.core.threads;

import com.drariria.util.CacheTimer;

public final class IntervalControl
{
	private static long interval = 3600 * 1000; // 默认一小时
	private static boolean stop = false;
	private static final Object lock = new Object();
	private static Interval[] list = {};
	private static long[] nextTimes = {};

	public static void addInterval(Interval monitor)
	{
		// The poll period only shrinks: the default 3600000 with a 60000 task becomes 60000.
		interval = Math.min(interval, monitor.getInterval());
		synchronized (lock)
		{
			int oldLen = list.length;

			Interval[] old = list;
			list = new Interval[oldLen + 1];
			System.arraycopy(old, 0, list, 0, oldLen);
			list[oldLen] = monitor;

			long[] oldTimes = nextTimes;
			nextTimes = new long[oldLen + 1];
			System.arraycopy(oldTimes, 0, nextTimes, 0, oldLen);
			nextTimes[oldLen] = CacheTimer.currentTime + monitor.getInterval();
			lock.notifyAll();
		}

		start();
	}

	public static void start()
	{
		if (stop)
		{
			return;
		}
		Thread t = new Thread()
		{
			public void run()
			{
				while (true)
				{
					synchronized (lock)
					{
						if (stop)
						{
							return;
						}
						try
						{
							lock.wait(interval);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (stop)
					{
						return;
					}
					check();
				}
			}
		};
		t.start();
	}

	private static void check()
	{
		synchronized (lock)
		{
			for (int i = 0; i < list.length; i++)
			{
				// The next due time counts from now, not from the missed one, so a late task runs
				// once rather than catching up on skipped periods.
				if (CacheTimer.currentTime > nextTimes[i])
				{ // 超时
					nextTimes[i] = list[i].getInterval() + CacheTimer.currentTime;
					ThreadPool.execute(list[i]);
				}
			}
		}
	}

	public static void shutdown()
	{
		stop = true;
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}

}
