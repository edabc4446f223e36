package com.drariria.core;

import com.drariria.core.threads.Interval;
import com.drariria.core.threads.IntervalControl;

/**
 * Base for periodic tasks; the constructor registers each instance with IntervalControl, so
 * creating one schedules it.
 */
public abstract class Lifecycle implements Interval {

    private boolean running = false;
    private final long interval;

    public Lifecycle(long interval) {
        this.interval = interval;
        IntervalControl.addInterval(this);
    }

    @Override
    public final long getInterval() {
        return interval;
    }

    public abstract void cycle();

    @Override
    public final void run() {
        // Skips a tick while the previous cycle() is still running; running is cleared even if
        // cycle() throws.
        if (running) {
            return;
        }
        running = true;
        try {
            cycle();
        } finally {
            running = false;
        }
    }
}
