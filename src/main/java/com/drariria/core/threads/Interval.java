/*
 * A Runnable that tells IntervalControl how many milliseconds to wait between its runs.
 */
package com.drariria.core.threads;

public interface Interval extends Runnable
{
	public long getInterval();
}
