/*
 * Registry of progress records keyed by long: get returns the record for a key, creating it in
 * ACTION state, and the working thread and the waiting thread share that same record.
 */
package com.drariria.core.upload;

import com.drariria.util.LongHashMap;

public final class Status
{
	public static final LongHashMap hash = new LongHashMap();

	public static final int FAILED = -1;
	public static final int ACTION = 0;
	public static final int WORKING = 1;
	public static final int FINISH = 2;

	private static final Status finish = new Status();
	static
	{
		finish.status = FINISH;
	}

	private int status;

	public static synchronized Status get(long key)
	{
		Status r = (Status) hash.get(key);
		if (r == null)
		{
			r = new Status();
			hash.put(key, r);
		}
		return r;
	}

	private Status()
	{
		status = ACTION;
	}

	public synchronized int getStatus(int timeout)
	{
		if (status == ACTION)
		{
			try
			{
				// A timeout of 0 waits until setStatus notifies, and an interrupt is swallowed and
				// treated like a timeout.
				wait(timeout);
			}
			catch (InterruptedException ex)
			{
			}
			if (status == ACTION)
			{
				status = FAILED;
			}
		}

		return status;
	}

	public synchronized void setStatus(int status)
	{
		this.status = status;
		notifyAll();
	}

	/**
	 * Waits out the timeout or until woken, whatever the current state, and returns the state
	 * without changing it.
	 */
	public synchronized int listen(int timeout)
	{
		try
		{
			wait(timeout);
		}
		catch (InterruptedException ex)
		{
		}
		return status;
	}

	public int size = 0;
	public int contentLength = 0;
	public long start;
	public String taskName;

}
