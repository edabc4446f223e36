/*
 * Schedules a TaskRunnable on one daemon Timer that all managers share. Each timer tick passes
 * this manager to KingleSystem.execute, and run() then calls runTask unless the plan is canceled
 * or another run is still in progress. runTask errors are logged, and the state always returns to
 * pending afterwards. A manager holds at most one scheduled task; cancel clears it, after which
 * runNext may schedule again.
 */
package com.evdedex.core;

import java.sql.Timestamp;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManager implements Runnable {

	private static final Logger log = Logger.getLogger("com.evdedex.service");
	/**
	 * A daemon timer thread does not keep the JVM alive, and tasks from every manager queue on
	 * this one thread.
	 */
	private static final Timer timer = new Timer(true);

	private static final int TASK_PENDING = 0;
	private static final int TASK_RUNNING = 1;
	private static final int TASK_FINISHED = 2;
	private static final int TASK_CANCELED = 3;

	protected final TaskRunnable runner;
	private TimerTask task = null;
	private int state = TASK_PENDING;

	public TaskManager(TaskRunnable runner) {
		this.runner = runner;
	}

	public final void run() {
		// Ticks that arrive while canceled or while a previous run is still marked running are
		// skipped with a log line, not queued.
		if (this.state == TASK_CANCELED) {
			log.info("由于计划[" + this.runner + "]已经关闭,此次任务取消");
			return;
		} else if (this.state == TASK_RUNNING) {
			log.info("由于计划[" + this.runner + "]的另一个线程正在运行，此次任务已取消");
			return;
		}

		this.state = TASK_RUNNING;

		try {
			this.runner.runTask();
		} catch (Throwable e) {
			this.log.log(Level.WARNING, "计划[" + this.runner + "]在执行中遇到一个错误", e);
		} finally {
			// The finally block resets the state even when runTask throws, so later ticks still
			// run.
			this.state = TASK_PENDING;
		}

		// The no-argument hook does nothing here; a subclass can override it to reschedule after
		// each run.
		this.runNext();
	}

	protected void runNext() {
		return;
	}

	public synchronized void runNext(long delay) {
		if (delay < 0)
			throw new IllegalArgumentException("Negative delay.");
		// A period of 0 tells runNxt to schedule a single run.
		this.runNxt(delay, 0);
	}

	public synchronized void runNext(long delay, long period) {
		if (delay < 0)
			throw new IllegalArgumentException("Negative delay.");
		if (period <= 0)
			throw new IllegalArgumentException("Non-positive period.");
		this.runNxt(delay, period);
	}

	protected void runNxt(long delay, long period) {

		// Scheduling again without cancel throws, because a TimerTask can be scheduled only once.
		if (this.task != null)
			throw new RuntimeException("计划[" + this.runner + "]无法启动");

		this.state = TASK_PENDING;
		this.task = new KingleTask();
		if (period == 0)
			timer.schedule(this.task, delay);
		else
			timer.schedule(this.task, delay, period);
		// The logged time is the first run, computed as now plus delay.
		log.info("计划[" + this.runner + "]已经启动,下一次将在 " + new Timestamp(System.currentTimeMillis() + delay) + " 执行");
	}

	/**
	 * TimerTask.cancel stops future ticks; a run already in progress finishes.
	 */
	public synchronized void cancel() {
		if (this.task != null)
			this.task.cancel();
		this.task = null;
		this.state = TASK_CANCELED;
	}

	protected void setFinish() {
		this.state = TASK_FINISHED;
	}

	public int getState() {
		return state;
	}

	public TaskRunnable getRunner() {
		return runner;
	}

	private class KingleTask extends TimerTask {
		public void run() {
			KingleSystem.execute(TaskManager.this);
		}
	}

	public static void main(String[] args) {
	}
}
