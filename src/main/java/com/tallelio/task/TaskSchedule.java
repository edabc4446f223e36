/*
 * Base for scheduled tasks: subclasses implement run and reach connections, parameters and the run
 * log through the TaskManager set by its constructor.
 */
package com.tallelio.task;

import com.drariria.Connection;

import java.util.HashMap;
import java.util.logging.Level;

public abstract class TaskSchedule {
	TaskManager manager = null;
	public String taskName = null;
	public String taskId = null;
	public String description = null;

	private HashMap param = new HashMap();

	public void setManager(TaskManager manager) {
		this.manager = manager;
	}

	/**
	 * Returns null, after printing the stack trace, when no connection is obtained.
	 */
	public Connection getConnection(String name) {
		try {
			return manager.getConnection(name);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void log(Level level, String msg) {
		manager.log(level, msg);
	}

	protected String getParam(String name) {
		return manager.getParam(name);
	}

	public abstract void run();
}
