/*
 * Keeps one status object per long key, created in ACTION state on first get and shared through
 * the static map; one thread waits in getStatus or listen while another reports progress with
 * setStatus, which wakes every waiter.
 */
package com.drariria.core.lanbeza;

import com.drariria.util.LongHashMap;

public final class Status {
	public static final LongHashMap hash = new LongHashMap();
	private static  final Status finish = new Status();
	public static final int FAILED = -1;
	public static final int ACTION = 0;
	public static final int WORKING = 1;
	public static final int FINISH = 2;
	static {
		finish.status = FINISH;
	}
	private int status;

	public static synchronized Status get(long key) {
		Status r = (Status)hash.get(key);
		if (r == null) {
			r = new Status();
			hash.put(key, r);
		}
		return r;
	}

	private Status() {
		status = ACTION;
	}

	public synchronized int getStatus(int timeout) {
		if (status == ACTION) {
			try {
				wait(timeout);
			}
			catch (InterruptedException ex) {
			}
			// Still ACTION after the timeout or an interrupt counts as failure, and FAILED is
			// stored, so later getStatus calls return it at once.
			if (status == ACTION) {
				status = FAILED;
			}
		}

		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
		notifyAll();
	}

	public synchronized int listen(int timeout) {
		try {
			wait(timeout);
		}
		catch (InterruptedException ex) {
		}
		return status;
	}

	public int size = 0;
	public int contentLength = 0;
	public long start;
	public String taskName;

}
