package com.evdedex.server;

import com.drariria.Connection;
import com.evdedex.core.KingleSystem;

/** Tasks stored as the task service reads them: a sys_task row, one schedule of it and the schedule's parameters. */
public final class TaskFixture {
	/** Stores the task under a fresh schedule; params are name, value pairs. Its runner name is taskId + "_" + scheduleId. */
	public static String store(String taskId, String scheduleId, String className, String conf, String... params) throws Exception {
		// Cleaning first lets store be called again with the same ids.
		clean(taskId, scheduleId);
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		try {
			con.exec("insert into $[plat].sys_task (task_id,task_name,class_name) values (?,?,?)", new String[] { taskId, taskId, className });
			con.exec("insert into $[plat].sys_task_schedule (schedule_id,task_id,task_conf) values (?,?,?)", new String[] { scheduleId, taskId, conf });
			// params must come in name, value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException on the last name.
			for (int i = 0; i < params.length; i += 2)
				con.exec("insert into $[plat].sys_task_param (task_id,schedule_id,task_param_name,task_param_value) values (?,?,?,?)",
						new String[] { taskId, scheduleId, params[i], params[i + 1] });
		} finally {
			con.close();
		}
		// This token is what runNow, startTask and stopTask take, for example "kts-f-task" and
		// "kts-f-sched" give "kts-f-task_kts-f-sched".
		return taskId + "_" + scheduleId;
	}

	/** Removes the task, its schedule, parameters and log rows. */
	public static void clean(String taskId, String scheduleId) throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		try {
			// Rows keyed by schedule go first and the task row goes last; log rows are removed by
			// task id.
			con.exec("delete from $[plat].sys_task_param where schedule_id=?", new String[] { scheduleId });
			con.exec("delete from $[plat].sys_task_schedule where schedule_id=?", new String[] { scheduleId });
			con.exec("delete from $[plat].sys_task_logger where task_id=?", new String[] { taskId });
			con.exec("delete from $[plat].sys_task where task_id=?", new String[] { taskId });
		} finally {
			con.close();
		}
	}

	/** The task service the shipped config starts. */
	public static KingleTaskService service() {
		// Looked up by the name the shipped config registers the task service under.
		return (KingleTaskService) KingleSystem.getService("任务服务");
	}

	private TaskFixture() {
	}
}
