/*
 * Drives one TaskSchedule on a timer. startUp asks TaskTime for the next time and schedules a
 * one-shot TaskProcess. That process runs the task, commits or rolls back through the connection
 * manager, and writes the buffered log rows to the database. Unless shutdown has set status to 0,
 * it then calls startUp again.
 */
package com.tallelio.task;

import com.drariria.Connection;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManager {
	private TaskSchedule task;
	private TaskTime time;
	private long pre = 0;
	private long next = 0;
	private Timer timer;

	private int status = 0;
	// 0:停止
	// 1:睡眠
	// 2:执行

	private ConnectionManager cm;

	/**
	 * Rows of task id, time, level and message, held until flashLog writes them in one batch.
	 */
	private ArrayList logs = new ArrayList();

	public TaskManager(TaskSchedule task, TaskTime time) {
		this.cm = ConnectionManager.currentManager();
		this.task = task;
		this.time = time;
		task.setManager(this);
	}

	/**
	 * Fails while already sleeping and stops once the upto time has passed. The next time counts
	 * from the last run's start, or from now before any run, and each call creates a new daemon
	 * Timer.
	 */
	public boolean startUp() {
		if (status == 1)
			return false;
		long now = System.currentTimeMillis();
		if (time.upto < now) {
			status = 0;
			return false;
		}
		status = 1;
		timer = new Timer(true);

		next = time.getNextTime(pre == 0 ? now : pre);
		timer.schedule(new TaskProcess(), next - now);
		System.out.println("计划任务(" + task.taskName + ")将在" + new Timestamp(next) + "执行");
		return true;
	}

	private class TaskProcess extends TimerTask {

		@Override
		public void run() {
			// The start time becomes pre, from which the following run time is computed.
			pre = System.currentTimeMillis();
			try {
				log(Level.FINE, "开始运行");
				task.run();
				cm.commit();
				log(Level.FINE, "运行结束");
			} catch (Throwable e) {
				Logger.global.log(Level.WARNING, "任务运行发生错误:", e);
				log(Level.WARNING, e.toString());
				cm.rollback();
			}
			flashLog();
			if (status != 0) {
				// Status 2 gets past startUp's sleeping check, and startUp then sets it back to 1.
				status = 2;
				startUp();
			}
		}
	}

	/**
	 * Runs the task once now on the calling thread, as a scheduled run does; a manager that was
	 * never started is not scheduled afterwards.
	 */
	public void runOnce() {
		new TaskProcess().run();
	}

	public Connection getConnection(String name) throws SQLException {
		return new Connection(cm.getConnection(name));
	}

	public long getNext() {
		return next;
	}

	public int getStatus() {
		return status;
	}

	public void shutdown() {
		if (status != 0) {
			timer.cancel();
			status = 0;
		}
	}

	private HashMap params = new HashMap();

	public void setParam(String name, String value) {
		params.put(name, value);
	}

	public String getParam(String name) {
		return (String) params.get(name);
	}

	public String getId() {
		return task.taskId;
	}

	public String getName() {
		return task.taskName;
	}

	public String getDescription() {
		return task.description;
	}

	private void flashLog() {
		Connection con = null;
		try {
			con = getConnection("plat");
			String[][] rows = new String[logs.size()][4];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = (String[]) logs.get(i);
			}
			// The buffer is emptied before the insert, so rows lost to a failed insert are not
			// retried.
			logs.clear();
			con
					.exec(
							"INSERT INTO  $[plat].SYS_TASK_LOGGER (TASK_ID,LOG_DATE,LOG_LEVEL,LOG_MSG) VALUES  (?,$str_date(?,120),?,?)",
							rows);
		} catch (Throwable e) {
			Logger.global.log(Level.WARNING, "Task 日志写入异常：" + task.taskName + "(" + task.getClass() + ")", e);
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public void log(Level level, String msg) {
		// Timestamp text is cut to 19 characters, yyyy-mm-dd hh:mm:ss, which drops the fraction.
		logs.add(new String[] { task.taskId, new Timestamp(System.currentTimeMillis()).toString().substring(0, 19),
				level.toString(), msg });
	}
}
