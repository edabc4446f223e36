package com.drariria.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drariria.Connection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.server.TaskFixture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PostgreSQL backups as the task service runs a stored schedule: pg_dump.exe of the program folder (the stand-in of
 * stubs/postgresql) writes the platform database into System<date>/platform.backup and each application link into
 * Application<date>/<link>.backup, dumps that pg_restore reads; a task without a program folder logs its warning.
 */
public class BackupTest {
	private static final String URL = "postgresql://postgres@127.0.0.1:5432/kingle";
	/**
	 * Relative to the working directory, so the tests run from the project root.
	 */
	private static final String PROGRAMS = new File("stubs/postgresql").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Whether pg_restore reads the dump's table of contents. */
	private static boolean readable(File dump) throws Exception {
		// An empty file fails without running pg_restore; --list exits 0 only when the archive's
		// table of contents can be read.
		return dump.length() > 0 && new ProcessBuilder("pg_restore", "--list", dump.getPath()).start().waitFor() == 0;
	}

	private static String today() {
		// Same pattern as the dated folder names; a run crossing midnight would look in the next
		// day's folder.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	@Test
	public void backupsWriteDumpsThatPgRestoreReads() throws Exception {
		WebAppTestSupport.startPlatform();
		String dir = tmp.getRoot().getPath();
		try {
			// Parameters are given as name, value pairs; the names must match the task's exactly.
			TaskFixture.service().runNow(TaskFixture.store("bkt-sys", "bkt-sys-s", SystemBackup.class.getName(), "<task upto='1000'/>",
					"备份目录", dir, "备份程序目录", PROGRAMS, "平台库连接串", URL));
			assertEquals(true, readable(new File(dir, "System" + today() + "/platform.backup")));

			// the application backup does not wait for pg_dump
			TaskFixture.service().runNow(TaskFixture.store("bkt-app", "bkt-app-s", ApplicationBackup.class.getName(), "<task upto='1000'/>",
					"备份目录", dir, "备份程序目录", PROGRAMS, "local连接串", URL));
			File local = new File(dir, "Application" + today() + "/local.backup");
			// Polls for up to 120 × 500 ms = 60 s, since this task returns before pg_dump
			// finishes.
			for (int i = 0; i < 120 && !readable(local); i++)
				Thread.sleep(500);
			assertEquals(true, readable(local));
		} finally {
			// Removes the stored tasks and schedules even when an assertion fails.
			TaskFixture.clean("bkt-sys", "bkt-sys-s");
			TaskFixture.clean("bkt-app", "bkt-app-s");
		}
	}

	@Test
	public void aTaskWithoutProgramFolderLogsItsWarning() throws Exception {
		WebAppTestSupport.startPlatform();
		try {
			TaskFixture.service().runNow(TaskFixture.store("bkt-none", "bkt-none-s", SystemBackup.class.getName(), "<task upto='1000'/>",
					"备份目录", tmp.getRoot().getPath(), "平台库连接串", URL));
			Connection plat = new Connection(KingleSystem.getConnection("plat"));
			// Without the program folder parameter the task writes exactly one WARNING row under
			// its schedule id.
			assertArrayEquals(new String[][] { { "bkt-none-s", "WARNING", "未指定备份程序目录" } },
					plat.get("select schedule_id,log_level,log_msg from $[plat].sys_task_logger where task_id='bkt-none'"));
			plat.close();
		} finally {
			TaskFixture.clean("bkt-none", "bkt-none-s");
		}
	}
}
