/*
 * Checks that a workflow list program, asked for its data, lists the rows stored in data_store
 * under the entry's workflow token, ordered by the requested column. The test registers an
 * instance, a table and a list program. It then starts an entry, gives it a token through its
 * property set, stores two rows under that token and issues a GET with sort and dir.
 */
package com.drariria.ui.workflow;

import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.Map;

import org.junit.Test;

/** A workflow list program shows the rows of an entry's form kept in data_store. */
public class WorkflowListTest {

	@Test
	public void listsTheKeptRowsSortedByAColumn() throws Exception {
		String session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Registers instance "wfl-i" on the plat link with the definition that WorkflowInputTest
		// shares.
		WorkflowInputTest.instance(con, "wfl-i", "wfl", WorkflowInputTest.DEFINITION);
		// The physical table holds only row 1. The "ill" and "trip" rows the assertion looks for
		// exist only in data_store.
		ProgramFixture.table(con, "wfl-t", "wfl_leave (id int primary key, reason varchar(40))", "(1,'old')",
				"(1,'Id','id',4),(2,'Reason','reason',12)");
		ProgramFixture.program(con, "wfl-p", "2", "wfl-t", "", "('wfl-p',1,'1','wfl-t','Id','100'),('wfl-p',2,'2','wfl-t','Reason','300')", null);
		Workflow wf = new BasicWorkflow("10");
		long entryId = wf.initialize("wfl-i", 100, null);
		// This token is the random_string the data_store rows below carry, which ties them to this
		// entry.
		wf.getPropertySet(entryId).setString("workflowToken", "wfl-token");
		con.exec("insert into $[work].data_store (instance_id,random_string,table_id,data_id,json_data,valid) values"
				+ " ('wfl-i','wfl-token','wfl-t','5','{\"id\":\"5\",\"reason\":\"ill\"}','1'),"
				+ " ('wfl-i','wfl-token','wfl-t','6','{\"id\":\"6\",\"reason\":\"trip\"}','1')", new String[0]);

		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wfl-p", "programType", "WorkflowList",
				"DataPartMode", "data", "instanceId", "wfl-i", "entryId", String.valueOf(entryId), "sort", "reason", "dir", "desc"), "GET");
		// The != -1 check is needed because a missing "trip" would give -1, which is smaller than
		// any found index. In descending order "trip" comes before "ill", since 't' sorts after
		// 'i'.
		assertTrue(answer, answer.indexOf("\"trip\"") != -1 && answer.indexOf("\"trip\"") < answer.indexOf("\"ill\""));
	}
}
