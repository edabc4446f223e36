/*
 * Keeps a coarse clock: a daemon thread, started when the class loads, refreshes currentTime about
 * once a second, and callers read that cached value instead of the system clock.
 */
package com.evdedex.util;

import java.sql.Timestamp;

public final class CacheTimer extends Thread {

	public static long currentTime = System.currentTimeMillis();

	private static final CacheTimer timer = new CacheTimer();

	private static long preTime = 0;

	private static int[] span = new int[0];

	private static Timestamp currentTimestamp = new Timestamp(currentTime);

	
	public static Timestamp getTimestamp() {
		if (currentTime - currentTimestamp.getTime() > 1000)
			currentTimestamp = new Timestamp(currentTime);
		return currentTimestamp;
	}

	// cached millisecond time scaled up, plus a per-id sequence within the same millisecond
	public static synchronized long getTimerId(int id) {
		if (id >= span.length) {
			int[] newspan = new int[id + 1];
			System.arraycopy(span, 0, newspan, 0, span.length);
			span = newspan;
		}
		// With currentTime 5, the first call for an id returns 5000000 and the next call in the
		// same tick returns 5000001; the first call after the clock moves resets only the calling
		// id's counter.
		if (currentTime == preTime)
			return preTime * 1000000 + (++span[id]);
		span[id] = 0;
		return (preTime = currentTime) * 1000000;
	}
	private final int interval = 1000;

	private CacheTimer() {
		setDaemon(true);
		start();
	}

	public synchronized void run() {
		while (true) {
			currentTime = System.currentTimeMillis();
			try {
				wait(interval);
			} catch (InterruptedException e) {
			}
		}
	}

}
