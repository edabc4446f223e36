/*
 * Callback that TaskManager invokes on each tick; SessionContext implements it to sweep expired
 * sessions.
 */
package com.evdedex.core;

public interface TaskRunnable {
	public void runTask();
}
