package com.evdedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleParameter;
import com.evdedex.core.KingleSystem;
import com.evdedex.task.TaskRunner;
import com.tallelio.task.TaskManager;

import java.util.logging.Level;

import org.junit.Test;

/**
 * The task scheduler that the shipped config starts, under the name TaskNode looks it up by, runs a
 * stored schedule with the parameters stored for it in sys_task_param.
 */
public class KingleTaskServiceTest {

    /** The task class named in sys_task: keeps the parameter it is run with. */
    public static class Probe extends TaskRunner {
        static String greeting;

        public void service(KingleParameter kp) {
            greeting = kp.getParameter("greeting");
        }
    }

    private static void exec(String sql, String... args) throws Exception {
        EasyConnection con = KingleSystem.getConnection("plat");
        try {
            con.exec(sql, args);
        } finally {
            con.close();
        }
    }

    private static void clean() throws Exception {
        exec("DELETE FROM $[plat].sys_task_param WHERE schedule_id=?", "kts-sched");
        exec("DELETE FROM $[plat].sys_task_schedule WHERE schedule_id=?", "kts-sched");
        exec("DELETE FROM $[plat].sys_task WHERE task_id=?", "kts-task");
    }

    @Test
    public void storedScheduleRunsWithItsParameters() throws Exception {
        WebAppTestSupport.startPlatform();
        clean();
        try {
            exec("INSERT INTO $[plat].sys_task (task_id,task_name,class_name) VALUES (?,?,?)",
                    "kts-task", "probe", Probe.class.getName());
            // a schedule whose time is long past, so that no scheduler runs it by itself
            exec("INSERT INTO $[plat].sys_task_schedule (schedule_id,task_id,task_conf) VALUES (?,?,?)",
                    "kts-sched", "kts-task", "<task upto='1000'><time><element value='60'/></time></task>");
            exec("INSERT INTO $[plat].sys_task_param (task_id,schedule_id,task_param_name,task_param_value) VALUES (?,?,?,?)",
                    "kts-task", "kts-sched", "greeting", "hello");
            ((KingleTaskService) KingleSystem.getService("任务服务")).runNow("kts-task_kts-sched");
            assertEquals("hello", Probe.greeting);
        } finally {
            clean();
        }
    }

    /** A task class run under a TaskManager of its own: keeps that manager. */
    public static class Managed extends com.tallelio.task.TaskSchedule {
        static TaskManager manager;

        public void setManager(TaskManager m) {
            super.setManager(m);
            manager = m;
        }

        public void run() {
        }
    }

    /** Stopping a task that runs under a TaskManager stops its manager. */
    @Test
    public void stopTaskStopsAManagerRunTask() throws Exception {
        WebAppTestSupport.startPlatform();
        String token = TaskFixture.store("kts-m-task", "kts-m-sched", Managed.class.getName(),
                "<task><time><element value='60'/></time></task>");
        try {
            TaskFixture.service().startTask(token);
            assertEquals(1, Managed.manager.getStatus());
            TaskFixture.service().stopTask(token);
            assertEquals(0, Managed.manager.getStatus());
        } finally {
            TaskFixture.clean("kts-m-task", "kts-m-sched");
        }
    }

    /** A task class run under a TaskManager: keeps the parameter it is run with. */
    public static class ManagedProbe extends com.tallelio.task.TaskSchedule {
        static String greeting;

        public void run() {
            greeting = getParam("greeting");
        }
    }

    /** Running a manager-run task at once runs it with the parameters stored for it. */
    @Test
    public void runNowRunsAManagerRunTask() throws Exception {
        WebAppTestSupport.startPlatform();
        String token = TaskFixture.store("kts-r-task", "kts-r-sched", ManagedProbe.class.getName(), "<task upto='1000'/>",
                "greeting", "hi");
        try {
            TaskFixture.service().runNow(token);
            assertEquals("hi", ManagedProbe.greeting);
        } finally {
            TaskFixture.clean("kts-r-task", "kts-r-sched");
        }
    }

    /** The task class named in sys_task: logs a failure with its exception. */
    public static class Failing extends TaskRunner {
        public void service(KingleParameter kp) {
            log(Level.WARNING, "failed", new IllegalStateException("kts boom"));
        }
    }

    /** A failure logged with its exception stores the stack trace as the log detail. */
    @Test
    public void loggedFailureKeepsItsStackTrace() throws Exception {
        WebAppTestSupport.startPlatform();
        String token = TaskFixture.store("kts-f-task", "kts-f-sched", Failing.class.getName(), "<task upto='1000'/>");
        try {
            TaskFixture.service().runNow(token);
            EasyConnection con = KingleSystem.getConnection("plat");
            try {
                String[][] detail = con.query("SELECT log_detail FROM $[plat].sys_task_logger WHERE task_id=?",
                        new String[] { "kts-f-task" });
                assertEquals(1, detail.length);
                assertTrue(detail[0][0], detail[0][0].startsWith("java.lang.IllegalStateException: kts boom"));
            } finally {
                con.close();
            }
        } finally {
            TaskFixture.clean("kts-f-task", "kts-f-sched");
        }
    }
}
