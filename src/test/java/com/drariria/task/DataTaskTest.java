/*
 * Runs the three data task runners end to end against the started platform and reads their effects
 * back. Each test first drops or deletes its own fixtures, so a rerun starts from the same state.
 * It then seeds the plat database with what its runner looks up: tables, a plpgsql function,
 * control rows or a script. Next it builds the runner, names it and calls service with an empty
 * parameter map. It checks the result through a new plat connection, because the connection used
 * for setup is not reused after the runner.
 */
package com.drariria.task;

import static org.junit.Assert.assertArrayEquals;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.task.TaskSchedule;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data tasks run as the task service runs them (runner name task id + "_" + schedule id): ExeLogic calls the
 * function its ctrl_logic row names on the row's connection, QueryTabMap saves the rows of a query of the query
 * designer into the table its ctrl_tabquery row names, through the column map of ctrl_transfer, ExeScript runs the
 * BeanShell script of its app_script row.
 */
public class DataTaskTest {

	/**
	 * Runs once before all tests; every test needs the platform's named connections "plat" and
	 * "work".
	 */
	@BeforeClass
	public static void start() {
		WebAppTestSupport.startPlatform();
	}

	/** The runners close the plat connection of the thread, so each step takes its own. */
	private static Connection plat() throws Exception {
		return new Connection(KingleSystem.getConnection("plat"));
	}

	@Test
	public void exeLogicCallsTheFunctionOfTheTask() throws Exception {
		Connection plat = plat();
		// The same text is used twice: as the body of the plpgsql function the runner will call,
		// and as the content stored in the ctrl_logic row.
		String body = "begin insert into hl_logic_to (id, name) select id, name from hl_logic_from; end;";
		// Dropping before creating means hl_logic_to holds only the two rows the function copies,
		// which the exact assertion below depends on.
		plat.exec("drop table if exists $[plat].hl_logic_from", new String[0]);
		plat.exec("drop table if exists $[plat].hl_logic_to", new String[0]);
		plat.exec("create table $[plat].hl_logic_from (id int, name varchar(40))", new String[0]);
		plat.exec("create table $[plat].hl_logic_to (id int, name varchar(40))", new String[0]);
		plat.exec("insert into $[plat].hl_logic_from values (1,'one'),(2,'two')", new String[0]);
		// The body is spliced between single quotes, so it must contain no single quote of its
		// own.
		plat.exec("create or replace function $[plat].hl_logic_copy() returns void as '" + body + "' language plpgsql", new String[0]);
		plat.exec("delete from $[plat].ctrl_logic where ctrl_id='hl-logic'", new String[0]);
		// The title holds the function name hl_logic_copy and the database link is 'work'; the
		// content is bound as a parameter rather than concatenated.
		plat.exec("insert into $[plat].ctrl_logic (ctrl_id,title,database_link,content) values ('hl-logic','hl_logic_copy','work',?)",
				new String[] { body });

		ExeLogic runner = new ExeLogic();
		// hl-logic_s1 gives task id hl-logic, matching the ctrl_id above, and schedule id s1.
		runner.setRunnerName("hl-logic_s1");
		runner.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

		// Ordering by id makes the expected array deterministic: (1,'one') and (2,'two') copied
		// from hl_logic_from.
		assertArrayEquals(new String[][] { { "1", "one" }, { "2", "two" } }, plat().get("select id,name from $[plat].hl_logic_to order by id"));
	}

	/**
	 * Same path as the previous test, but the stored text has no bracket anywhere, since the
	 * delete names no column list.
	 */
	@Test
	public void exeLogicCallsAFunctionWhoseTextHasNoBracket() throws Exception {
		Connection plat = plat();
		String body = "begin delete from hl_logic_nb; end;";
		plat.exec("drop table if exists $[plat].hl_logic_nb", new String[0]);
		plat.exec("create table $[plat].hl_logic_nb (id int, name varchar(40))", new String[0]);
		plat.exec("insert into $[plat].hl_logic_nb values (1,'one')", new String[0]);
		plat.exec("create or replace function $[plat].hl_logic_clear() returns void as '" + body + "' language plpgsql", new String[0]);
		plat.exec("delete from $[plat].ctrl_logic where ctrl_id='hl-logic-nb'", new String[0]);
		plat.exec("insert into $[plat].ctrl_logic (ctrl_id,title,database_link,content) values ('hl-logic-nb','hl_logic_clear','work',?)",
				new String[] { body });

		ExeLogic runner = new ExeLogic();
		runner.setRunnerName("hl-logic-nb_s1");
		runner.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

		// A count of 0 shows the function ran, because the table held one row before service was
		// called.
		assertArrayEquals(new String[][] { { "0" } }, plat().get("select count(*) from $[plat].hl_logic_nb"));
	}

	@Test
	public void queryTabMapSavesTheQueryRowsIntoTheMappedTable() throws Exception {
		Connection plat = plat();
		ProgramFixture.table(plat, "hl-tm-src", "hl_tm_src (code int primary key, title varchar(40))", "(1,'one'),(2,'two')",
				"(1,'编号','code',4),(2,'名称','title',12)");
		// The target already holds (9,'old'), and the assertion expects it to survive, so the
		// transfer adds rows instead of replacing the table's content.
		ProgramFixture.table(plat, "hl-tm-to", "hl_tm_to (id int primary key, name varchar(40))", "(9,'old')",
				"(1,'编号','id',4),(2,'名称','name',12)");
		// The query reads tab1.code then tab1.title from hl_tm_src, in that column order.
		ProgramFixture.query(plat, "hl-tm-q", "hl_tm_src", "('hl-tm-q',0,'code','tab1.code'),('hl-tm-q',1,'title','tab1.title')");
		// Ties task id hl-tm to the target table hl-tm-to and the query hl-tm-q; the column map
		// comes from this transfer row.
		ProgramFixture.transfer(plat, "hl-tm", "hl-tm-to", "hl-tm-q");

		QueryTabMap runner = new QueryTabMap();
		runner.setRunnerName("hl-tm_s1");
		runner.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

		// Query rows (1,'one') and (2,'two') land as id and name next to the untouched row 9.
		assertArrayEquals(new String[][] { { "1", "one" }, { "2", "two" }, { "9", "old" } },
				plat().get("select id,name from $[plat].hl_tm_to order by id"));
	}

	@Test
	public void exeScriptRunsTheScriptOfTheTask() throws Exception {
		Connection plat = plat();
		// Clears log rows left by earlier runs, so the assertion sees exactly the one written now.
		plat.exec("delete from $[plat].sys_task_logger where task_id='hl-script'", new String[0]);
		plat.exec("delete from $[plat].app_script where module_id='hl-script'", new String[0]);
		// The script calls logger.log at INFO; its message is expected in sys_task_logger under
		// this task id.
		plat.exec("insert into $[plat].app_script (module_id,script_content) values ('hl-script',?)",
				new String[] { "logger.log(java.util.logging.Level.INFO, \"script ran\");" });

		ExeScript runner = new ExeScript();
		runner.setRunnerName("hl-script_s1");
		runner.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

		// schedule_id s1 is the part of the runner name after the underscore.
		assertArrayEquals(new String[][] { { "s1", "script ran" } },
				plat().get("select schedule_id,log_msg from $[plat].sys_task_logger where task_id='hl-script'"));
	}
}
