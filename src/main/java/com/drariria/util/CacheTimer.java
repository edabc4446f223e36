/*
 * Runs a daemon thread that refreshes a shared millisecond clock about once a second, so callers
 * can read the time cheaply. getTimestamp and getTimerId derive their results from that cached
 * value.
 */
package com.drariria.util;

import java.sql.Timestamp;

public final class CacheTimer extends Thread {
    public static long currentTime = System.currentTimeMillis();
    /**
     * Creating this instance at class load starts the thread.
     */
    private static final CacheTimer timer = new CacheTimer();
    private static long preTime = 0L;
    private static int[] span = new int[0];
    private static Timestamp currentTimestamp = new Timestamp(currentTime);

    public static Timestamp getTimestamp() {
        if (currentTime - currentTimestamp.getTime() > 1000L) {
            currentTimestamp = new Timestamp(currentTime);
        }

        return currentTimestamp;
    }

    // Builds an id from the cached time and a per-slot counter that restarts on each new tick.
    public static synchronized long getTimerId(int id) {
        if (id >= span.length) {
            int[] newspan = new int[id + 1];
            System.arraycopy(span, 0, newspan, 0, span.length);
            span = newspan;
        }

        // Example: with cached time T, the first call for a slot in a tick returns T × 1000000 +
        // 1, and the next returns T × 1000000 + 2.
        if (currentTime == preTime) {
            return preTime * 1000000L + (long) (++span[id]);
        } else {
            span[id] = 1;
            preTime = currentTime;
            return preTime * 1000000L + 1L;
        }
    }

    private final int interval = 1000;

    private CacheTimer() {
        this.setDaemon(true);
        this.start();
    }

    @Override
    public synchronized void run() {
        while (true) {
            currentTime = System.currentTimeMillis();

            try {
                this.wait(interval);
            } catch (InterruptedException e) {
            }
        }
    }
}
