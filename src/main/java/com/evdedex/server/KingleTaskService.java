/*
 * Loads task schedules from the database through a named connection and runs each one as one of
 * two kinds, chosen by the class that reflection creates for it. Instances of
 * com.tallelio.task.TaskSchedule get their own started TaskManager, recorded in managers and
 * managerByName. Every other class is cast to TaskRunner, wrapped in a
 * com.evdedex.task.TaskSchedule and kept in tasks. startService loads every schedule row, while
 * startTask, runNow and stopTask act on a single token of the form task_id_schedule_id, and
 * stopService shuts down both kinds.
 */
package com.evdedex.server;

import com.evdedex.EasyConnection;
import com.evdedex.core.KingleService;
import com.evdedex.core.KingleSystem;
import com.evdedex.task.TaskRunner;
import com.evdedex.task.TaskSchedule;
import com.evdedex.task.TaskTime;
import com.drariria.util.Documents;
import com.tallelio.task.TaskManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KingleTaskService extends KingleService {
    private final static Logger log = Logger.getLogger("com.evdedex.task");
    private final String conName;
    /**
     * Holds only the TaskRunner kind. It is null until startService runs, and each successful
     * startTask replaces it with a copy one element longer.
     */
    private TaskSchedule[] tasks = null;
    private final ArrayList<TaskManager> managers = new ArrayList<TaskManager>();
    /**
     * Holds the same managers as the list, keyed by token; startManager adds to both and stopTask
     * removes from both.
     */
    private final Map<String, TaskManager> managerByName = new HashMap<String, TaskManager>();

    /**
     * A missing connection-name entry fails construction, so every query below can rely on
     * conName.
     */
    public KingleTaskService(Map<String, String> map) {
        this.conName = map.get("connection-name");
        if (this.conName == null) {
            throw new RuntimeException("请为计划服务配置连接数据库!");
        }
    }

    @Override
    protected void startService() {
        EasyConnection con = null;
        String[][] data = null;
        try {
            con = KingleSystem.getConnection(conName);
            // The data[i][0..4] indexes below depend on the column order task_id, description,
            // class_name, task_conf, schedule_id. An SQLException aborts the whole start, wrapped
            // in an unchecked exception.
            data = con.query("select b.task_id,b.task_description," +
                    "b.class_name,a.task_conf,a.schedule_id from " +
                    "$[plat].sys_task_schedule a,$[plat].sys_task b " +
                    "where a.task_id=b.task_id ");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // The connection is closed in finally with close errors ignored, so it is released
            // even when the query fails.
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable e1) {
                }
            }
        }
        ArrayList<TaskSchedule> list = new ArrayList<TaskSchedule>();
        // Each row opens its own connection for its parameter query. The key joins task_id and
        // schedule_id, so task 7 with schedule 12 gives "7_12".
        for (int i = 0; i < data.length; i++) {
            /** 取出name */
            String key = data[i][0] + "_" + data[i][4];
            /** 取得className */
            String className = data[i][2];
            /** 取出参数 */
            String[][] params = null;
            try {
                con = KingleSystem.getConnection(conName);
                params = con.query(
                        "SELECT TASK_PARAM_NAME,TASK_PARAM_VALUE " +
                                "FROM $[plat].SYS_TASK_PARAM " +
                                "WHERE SCHEDULE_ID=?",
                        new String[]{data[i][4]});
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                if (con != null) {
                    try {
                        con.close();
                    } catch (Throwable e1) {
                    }
                }
            }
            // When parameter names repeat, the last value returned is kept.
            HashMap<String, String> p = new HashMap<String, String>();
            if (params != null) {
                for (int j = 0; j < params.length; j++) {
                    p.put(params[j][0], params[j][1]);
                }
            }

            try {
                // The class needs an accessible no-argument constructor. Any Throwable in this
                // block, such as an unknown class, a failed cast or unparsable task_conf XML, is
                // only logged. The row is then skipped and the remaining rows still start.
                Object task = Class.forName(className).newInstance();
                if (task instanceof com.tallelio.task.TaskSchedule) {
                    startManager((com.tallelio.task.TaskSchedule) task, key, data[i], p);
                    continue;
                }
                TaskRunner runner = (TaskRunner) task;
                runner.setRunnerName(key);
                runner.setDescription(data[i][1]);
                // task_conf holds an XML document whose root element describes the timing.
                TaskTime tt = TaskTime.newInstance(Documents.newDocument(
                        data[i][3]).getDocumentElement());
                TaskSchedule ts = TaskSchedule.newInstance(tt, runner, p);
                // init runs before the add, so a schedule whose init throws is not kept in tasks.
                ts.init();
                list.add(ts);
            } catch (Throwable e) {
                log.log(Level.WARNING, "计划任务[" + key + "]启动失败", e);
            }
        }
        tasks = new TaskSchedule[list.size()];
        list.toArray(tasks);
        // The count covers only the TaskRunner kind; schedules started under managers are not
        // included.
        log.info("TaskService 共启动成功[" + tasks.length + "]个任务");
    }

    /**
     * A com.tallelio.task.TaskSchedule runs under a TaskManager of its own, with the TaskTime of the
     * schedule row (task_id, description, class_name, task_conf, schedule_id) and its parameters.
     */
    private void startManager(com.tallelio.task.TaskSchedule task, String name, String[] row, Map<String, String> p) {
        // These fields are set before the manager is built, so they are in place when startUp
        // runs.
        task.taskId = row[0];
        task.taskName = name;
        task.description = row[1];
        TaskManager manager = new TaskManager(task, com.tallelio.task.TaskTime.newTaskTime(
                Documents.newDocument(row[3]).getDocumentElement()));
        for (Map.Entry<String, String> e : p.entrySet()) {
            manager.setParam(e.getKey(), e.getValue());
        }
        // If startUp throws, nothing is recorded and the caller's catch logs the failure. put
        // replaces any manager already stored under the same name, while the list keeps every
        // manager for stopService.
        manager.startUp();
        managers.add(manager);
        managerByName.put(name, manager);
    }

    /**
     * Compares the id with the string form of each runner and returns the last match. It returns
     * null when nothing matches or when startService has not run.
     */
    public TaskSchedule getTaskSchedule(String schedulaId) {
        TaskSchedule TS = null;
        if (tasks != null) {
            for (int i = 0; i < tasks.length; i++) {
                if (schedulaId.equals(tasks[i].getRunner().toString())) {
                    TS = tasks[i];
                }
            }
            return TS;
        }
        return TS;
    }

    @Override
    protected void stopService() {
        // Managers shut down first, then each TaskRunner schedule is destroyed; a failing destroy
        // is logged and the loop goes on. The tasks array is not cleared.
        for (TaskManager manager : managers) {
            manager.shutdown();
        }
        if (tasks != null) {
            for (int i = 0; i < tasks.length; i++) {
                try {
                    tasks[i].destroy();
                    log.info(tasks[i] + "已被成功注销");
                } catch (Throwable e) {
                    log.log(Level.WARNING, tasks[i] + "在注销时出现一个错误.", e);
                }
            }
        }
    }

    public void stopTask(final String taskToken) {
        // Stops whatever runs under the token: a manager found by exact name, and every schedule
        // whose runner's string form equals the token. Destroyed schedules remain in tasks.
        TaskManager manager = managerByName.remove(taskToken);
        if (manager != null) {
            manager.shutdown();
            managers.remove(manager);
        }
        if (tasks != null) {
            for (int i = 0; i < tasks.length; i++) {
                if (taskToken.equals(tasks[i].getRunner().toString())) {
                    try {
                        tasks[i].destroy();
                        log.info(tasks[i] + "已被成功注销");
                    } catch (Throwable e) {
                        log.log(Level.WARNING, tasks[i] + "在注销时出现一个错误.", e);
                    }
                }
            }
        }
    }

    public void startTask(String taskToken) {
        EasyConnection con = null;
        String[][] data = null;
        // The second underscore-separated part is taken as the schedule id, so "7_12" reads
        // schedule 12. A token without an underscore throws ArrayIndexOutOfBoundsException before
        // any query.
        String[] taskArray = taskToken.split("_");
        try {
            con = KingleSystem.getConnection(conName);
            data = con
                    .query("select b.task_id,b.task_description,b.class_name,a.task_conf,a.schedule_id from $[plat].sys_task_schedule a,$[plat].sys_task b where a.task_id=b.task_id "
                            + "and a.schedule_id=?", new String[]{taskArray[1]});

        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable e1) {
                }
            }
        }
        // When no schedule row matches, the method returns silently.
        if (data == null || data.length == 0) {
            return;
        }
        /** 取出name */
        String name = taskToken;
        /** 取得className */
        String className = data[0][2];
        /** 取出参数 */
        String[][] params = null;
        try {
            con = KingleSystem.getConnection(conName);
            params = con
                    .query("select task_param_name,task_param_value from $[plat].sys_task_param where schedule_id=?",
                            new String[]{data[0][4]});
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable e1) {
                }
            }
        }
        HashMap<String, String> p = new HashMap<String, String>();
        if (params != null) {
            for (int j = 0; j < params.length; j++) {
                p.put(params[j][0], params[j][1]);
            }
        }

        try {
            // Unlike startService, this uses the whole token as the name, and any error from here
            // on is only logged.
            Object task = Class.forName(className).newInstance();
            if (task instanceof com.tallelio.task.TaskSchedule) {
                startManager((com.tallelio.task.TaskSchedule) task, name, data[0], p);
                return;
            }
            TaskRunner runner = (TaskRunner) task;
            runner.setRunnerName(name);
            runner.setDescription(data[0][1]);
            TaskTime tt = TaskTime.newInstance(Documents.newDocument(data[0][3])
                    .getDocumentElement());
            TaskSchedule ts = TaskSchedule.newInstance(tt, runner, p);
            ts.init();
            // 追加到已启动任务列表末尾
            TaskSchedule[] newTasks = new TaskSchedule[tasks.length + 1];
            // Grows the array by one: three running schedules give a new length of four, with the
            // new one at index 3. tasks must already be non-null, so startService has to have run
            // first.
            System.arraycopy(tasks, 0, newTasks, 0, tasks.length);
            newTasks[tasks.length] = ts;
            tasks = newTasks;
        } catch (Throwable e) {
            log.log(Level.WARNING, "计划任务[" + name + "]启动失败", e);
        }
        // This is logged after success and failure alike, with the current count of TaskRunner
        // schedules.
        log.info("TaskService 共启动成功[" + tasks.length + "]个任务");
    }

    /**
     * Runs the token's task once without keeping it: nothing is added to managers, managerByName
     * or tasks. The row and parameters are reloaded as in startTask.
     */
    public void runNow(String taskToken) {
        EasyConnection con = null;
        String[][] data = null;
        String[] taskArray = taskToken.split("_");
        try {
            con = KingleSystem.getConnection(conName);
            data = con
                    .query("select b.task_id,b.task_description,b.class_name,a.task_conf,a.schedule_id from $[plat].sys_task_schedule a,$[plat].sys_task b where a.task_id=b.task_id "
                            + "and a.schedule_id=?", new String[]{taskArray[1]});

        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable e1) {
                }
            }
        }
        if (data == null || data.length == 0) {
            return;
        }
        /** 取出name */
        String name = taskToken;
        /** 取得className */
        String className = data[0][2];
        /** 取出参数 */
        String[][] params = null;
        try {
            con = KingleSystem.getConnection(conName);
            params = con
                    .query("select task_param_name,task_param_value from $[plat].sys_task_param where schedule_id=?",
                            new String[]{data[0][4]});
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable e1) {
                }
            }
        }
        HashMap<String, String> p = new HashMap<String, String>();
        if (params != null) {
            for (int j = 0; j < params.length; j++) {
                p.put(params[j][0], params[j][1]);
            }
        }

        try {
            Object task = Class.forName(className).newInstance();
            if (task instanceof com.tallelio.task.TaskSchedule) {
                com.tallelio.task.TaskSchedule schedule = (com.tallelio.task.TaskSchedule) task;
                schedule.taskId = data[0][0];
                schedule.taskName = name;
                schedule.description = data[0][1];
                // no time: the manager runs it once and does not schedule it
                TaskManager manager = new TaskManager(schedule, null);
                for (Map.Entry<String, String> e : p.entrySet()) {
                    manager.setParam(e.getKey(), e.getValue());
                }
                // This manager is not recorded, so stopTask cannot reach it.
                manager.runOnce();
                return;
            }
            TaskRunner runner = (TaskRunner) task;
            runner.setRunnerName(name);
            runner.setDescription(data[0][1]);
            TaskSchedule.TaskParameter parameter = new TaskSchedule.TaskParameter(p);
            // The TaskRunner's service is called directly on the calling thread with the wrapped
            // parameters, and no TaskTime is built.
            runner.service(parameter);
        } catch (Throwable e) {
            log.log(Level.WARNING, "计划任务[" + name + "]启动失败", e);
        }
        // tasks must be non-null here too, so startService has to have run first.
        log.info("TaskService 共启动成功[" + tasks.length + "]个任务");
    }

}
