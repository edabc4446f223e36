/*
 * Keeps a state code and message that one thread sets and other threads wait on. setState wakes
 * every waiter. checkState waits only while the state is WAITTING, and turns a state that is still
 * waiting into TIMEOUT.
 */
package com.drariria.core;

public class Status {

    public static final int FAILED = -1;
    public static final int WAITTING = 0;
    public static final int WORKING = 1;
    public static final int FINISHED = 2;
    public static final int TIMEOUT = 3;
    public static final int USERABORT = 4;
    protected int state = FAILED;
    protected String message = "";

    /**
     * Waits at most timeout ms, and an interrupt is swallowed. If the state is still WAITTING when
     * the wait ends, TIMEOUT is both stored and returned.
     */
    public synchronized int checkState(int timeout) {
        if (state == WAITTING) {
            try {
                wait(timeout);
            } catch (InterruptedException e) {
            }
            if (state == WAITTING) {
                state = TIMEOUT;
            }
        }
        return state;
    }

    public int getState() {
        return state;
    }

    public synchronized int getStatus(int timeout) {
        try {
            wait(timeout);
        } catch (InterruptedException e) {
        }
        return state;
    }

    public synchronized void setState(int state, String message) {
        this.state = state;
        this.message = message;
        notifyAll();
    }
}
