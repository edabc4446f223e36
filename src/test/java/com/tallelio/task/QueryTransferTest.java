package com.tallelio.task;

import static org.junit.Assert.assertArrayEquals;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.server.TaskFixture;

import java.util.Calendar;

import org.junit.Test;

/**
 * A QueryTransfer task stored for the next minute runs under the task service: its local check query (on the kingle
 * link) gives the highest id already copied, the remote query the newer source rows, which go into the local table
 * (on the user link).
 */
public class QueryTransferTest {

	/**
	 * Opens and closes its own connection on every call because the test polls it repeatedly while
	 * the task runs.
	 */
	private static String[][] local() throws Exception {
		Connection plat = new Connection(KingleSystem.getConnection("plat"));
		try {
			return plat.get("select id,name from $[plat].qtt_local order by id");
		} finally {
			plat.close();
		}
	}

	@Test
	public void copiesTheNewSourceRowsOnSchedule() throws Exception {
		WebAppTestSupport.startPlatform();
		Connection plat = new Connection(KingleSystem.getConnection("plat"));
		plat.exec("drop table if exists $[plat].qtt_source", new String[0]);
		plat.exec("drop table if exists $[plat].qtt_local", new String[0]);
		plat.exec("create table $[plat].qtt_source (id int, name varchar(20))", new String[0]);
		// The primary key makes re-copying id 1 fail, so only source rows above the local maximum
		// may be inserted.
		plat.exec("create table $[plat].qtt_local (id int primary key, name varchar(20))", new String[0]);
		plat.exec("insert into $[plat].qtt_source values (1,'one'),(2,'two'),(3,'three')", new String[0]);
		plat.exec("insert into $[plat].qtt_local values (1,'one')", new String[0]);
		// coalesce gives 0 on an empty local table, so the remote query always receives a maxid.
		ProgramFixture.query(plat, "qtt-check", "qtt_local", "('qtt-check',0,'maxid','coalesce(max(tab1.id),0)')");
		ProgramFixture.query(plat, "qtt-remote", "qtt_source", "('qtt-remote',0,'id','tab1.id'),('qtt-remote',1,'name','tab1.name')");
		plat.exec("update $[plat].app_query set content='${maxid}' where query_id='qtt-remote'", new String[0]);
		plat.exec("delete from $[plat].app_query_param where query_id='qtt-remote'", new String[0]);
		// With a local maximum of 1, the remote query reads rows where tab1.id>1, which are ids 2
		// and 3.
		plat.exec("insert into $[plat].app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
				+ " values ('qtt-remote',0,'maxid','tab1.id>','','1','','')", new String[0]);
		plat.close();
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MINUTE, 1);
		// Minute of the day one minute from now, for example 14:59 gives 15:00, which is 900.
		// Calendar rolls past midnight, so 23:59 gives 0.
		int minute = next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE);
		try {
			String token = TaskFixture.store("qtt-task", "qtt-sched", QueryTransfer.class.getName(),
					"<task><time><element value='" + minute + "'/></time></task>", "本地校验查询", "qtt-check", "远程查询", "qtt-remote",
					"本地表名", "qtt_local");
			// started as the task page's request would start it, on a thread of its own
			Thread start = new Thread(() -> TaskFixture.service().startTask(token));
			start.start();
			start.join();
			// Waits up to about 100 seconds for the scheduled minute to come and the copy to
			// finish.
			for (int i = 0; i < 100 && local().length < 3; i++)
				Thread.sleep(1000);
			assertArrayEquals(new String[][] { { "1", "one" }, { "2", "two" }, { "3", "three" } }, local());
		} finally {
			// Runs even when the assertion fails, so the stored task and schedule do not outlive
			// the test.
			TaskFixture.clean("qtt-task", "qtt-sched");
		}
	}
}
