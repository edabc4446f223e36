/*
 * Workflow input programs are driven through the program page. Each test writes a
 * workflow_instance row with a one-step definition, builds a form program over its own table,
 * starts an entry with BasicWorkflow and gives the entry a workflowToken. It then posts or reads
 * the form with instanceId and entryId. instance() must run before the entry is initialized,
 * because it empties data_store for the instance. The first two tests check that a saved form
 * reads back. The last three check that a step's action calls its procedure and that updates whose
 * action cannot be taken answer failure.
 */
package com.drariria.ui.workflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.drariria.workflow.loader.JDBCWorkflowFactory;
import com.drariria.workflow.spi.WorkflowEntry;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.Map;

import org.junit.Test;

/**
 * A workflow input program keeps the form of a running entry in data_store under the entry's
 * token and shows it again, both through the program page.
 */
public class WorkflowInputTest {

	/**
	 * Initial action 100 leads a new entry into step 1, which has no actions of its own. The
	 * procedure test adds action 3 by replacing the step element as text, so that element must
	 * stay exactly as written.
	 */
	static final String DEFINITION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
			+ "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">\n"
			+ "<workflow>\n"
			+ " <initial-actions><action id=\"100\" name=\"提交\"><results>"
			+ "<unconditional-result old-status=\"Finished\" status=\"审批中\" step=\"1\"/></results></action></initial-actions>\n"
			+ " <steps><step id=\"1\" name=\"审批\"/></steps>\n"
			+ "</workflow>\n";

	/** The workflow instance with this definition and no form kept under it; the engine reads the definitions anew. */
	static void instance(Connection con, String instanceId, String workflowId, String definition) throws Exception {
		// The instance's form store is emptied as well, so a read finds only rows the test itself
		// saves.
		con.exec("delete from $[plat].workflow_instance where instance_id=?", new String[] { instanceId });
		con.exec("delete from $[work].data_store where instance_id=?", new String[] { instanceId });
		con.exec("insert into $[plat].workflow_instance (instance_id,workflowid,instance_name,difination_body) values (?,?,'请假',?)",
				new String[] { instanceId, workflowId, definition });
		JDBCWorkflowFactory.destroy();
	}

	/** A new entry of the wfk-i instance, whose form program wfk-p keeps rows of the table wfk-t. */
	static long entry(Workflow wf) throws Exception {
		// Builds the wfk-i instance, its table and its program, then starts an entry. Both
		// failing-update tests use it.
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		instance(con, "wfk-i", "wfk", DEFINITION);
		ProgramFixture.table(con, "wfk-t", "wfk_leave (id int primary key, reason varchar(40))", "(1,'old')",
				"(1,'Id','id',4),(2,'Reason','reason',12)");
		ProgramFixture.program(con, "wfk-p", "1", "wfk-t", "", null, "('wfk-p','wfk-t','1',1,'10','false',''),('wfk-p','wfk-t','2',2,'1','false','')");
		// 100 must match the initial action id in DEFINITION.
		long entryId = wf.initialize("wfk-i", 100, null);
		// The form is kept under this token, which is stored on the entry's property set.
		wf.getPropertySet(entryId).setString("workflowToken", "wfk-token");
		return entryId;
	}

	@Test
	public void savesAFormOfAnEntryAndReadsItBack() throws Exception {
		String session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		instance(con, "wff-i", "wff", DEFINITION);
		ProgramFixture.table(con, "wff-t", "wff_leave (id int primary key, reason varchar(40))", "(1,'old')",
				"(1,'Id','id',4),(2,'Reason','reason',12)");
		ProgramFixture.program(con, "wff-p", "1", "wff-t", "", null, "('wff-p','wff-t','1',1,'10','false',''),('wff-p','wff-t','2',2,'1','false','')");
		// The engine starts the entry, and its form token is set here.
		Workflow wf = new BasicWorkflow("10");
		long entryId = wf.initialize("wff-i", 100, null);
		wf.getPropertySet(entryId).setString("workflowToken", "wff-token");
		String entry = String.valueOf(entryId);

		// Saves row 5 with reason 家事 as the entry's form.
		WebAppTestSupport.program(session, Map.of("objectId", "wff-p", "programType", "WorkflowInput",
				"instanceId", "wff-i", "entryId", entry, "id", "5", "reason", "家事"), "POST");

		// Reads dataId 5 back through the same instance and entry; the saved reason must appear in
		// the answer.
		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wff-p",
				"programType", "WorkflowInput", "DataPartMode", "data", "instanceId", "wff-i", "entryId", entry, "dataId", "5"), "GET");
		assertTrue(answer, answer.contains("家事"));
	}
	@Test
	public void readsAFormWithAnEmptyFieldBackInItsColumns() throws Exception {
		String session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Workflow id wff is reused under the new instance wfn-i.
		instance(con, "wfn-i", "wff", DEFINITION);
		// A text (CLOB) column puts the form in large-field mode.
		ProgramFixture.table(con, "wfn-t", "wfn_leave (id int primary key, reason varchar(40), note text, memo varchar(40))", "(1,'old','','')",
				"(1,'Id','id',4),(2,'Reason','reason',12),(3,'Note','note',2005),(4,'Memo','memo',12)");
		ProgramFixture.program(con, "wfn-p", "1", "wfn-t", "", null, "('wfn-p','wfn-t','1',1,'10','false',''),('wfn-p','wfn-t','2',2,'1','false',''),"
				+ "('wfn-p','wfn-t','3',3,'1','false',''),('wfn-p','wfn-t','4',4,'1','false','')");
		Workflow wf = new BasicWorkflow("10");
		long entryId = wf.initialize("wfn-i", 100, null);
		wf.getPropertySet(entryId).setString("workflowToken", "wfn-token");
		String entry = String.valueOf(entryId);

		// The post leaves reason out, so the form holds an empty field between note and memo.
		WebAppTestSupport.program(session, Map.of("objectId", "wfn-p", "programType", "WorkflowInput",
				"instanceId", "wfn-i", "entryId", entry, "id", "6", "note", "长文", "memo", "家事"), "POST");

		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wfn-p",
				"programType", "WorkflowInput", "DataPartMode", "data", "instanceId", "wfn-i", "entryId", entry, "dataId", "6"), "GET");
		// memo and note must each be read back into their own column.
		assertTrue(answer, answer.contains("\"memo\":\"家事\"") && answer.contains("\"note\":\"长文\""));
	}

	/**
	 * The button's action first calls a procedure on the program's own link, where the page holds its transaction open: the
	 * page answers success, and the form and the procedure's row are kept.
	 */
	@Test
	public void savesAFormWhoseButtonsActionCallsAProcedure() throws Exception {
		String session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Step 1 gets action 3, bound to button wfa-b and program wfa-p. Its pre-function runs
		// Logic with parent_id wfa-logic, and the action moves the entry to a new step 2.
		instance(con, "wfa-i", "wfa", DEFINITION.replace("<step id=\"1\" name=\"审批\"/>", "<step id=\"1\" name=\"审批\"><actions>"
				+ "<action id=\"3\" name=\"送审\"><meta name=\"button_id\">wfa-b</meta><meta name=\"program_id\">wfa-p</meta>"
				+ "<pre-functions><function type=\"class\"><arg name=\"class.name\">com.drariria.workflow.util.Logic</arg>"
				+ "<arg name=\"parent_id\">wfa-logic</arg></function></pre-functions>"
				+ "<results><unconditional-result old-status=\"Finished\" status=\"完成\" step=\"2\"/></results></action>"
				+ "</actions></step><step id=\"2\" name=\"结束\"/>"));
		ProgramFixture.table(con, "wfa-t", "wfa_leave (id int primary key, reason varchar(40))", "(1,'old')",
				"(1,'Id','id',4),(2,'Reason','reason',12)");
		ProgramFixture.program(con, "wfa-p", "1", "wfa-t", "", null, "('wfa-p','wfa-t','1',1,'10','false',''),('wfa-p','wfa-t','2',2,'1','false','')");
		con.exec("update $[plat].prg_base set main_prg='y' where object_id='wfa-p'", new String[0]);
		ProgramFixture.program(con, "wfa-logic", "1", "wfa-t", "", null, null);
		// The logic program names the procedure wfa_mark on the plat link.
		con.exec("update $[plat].prg_base set task_type='1' where object_id='wfa-logic'", new String[0]);
		con.exec("delete from $[plat].ctrl_logic where ctrl_id='wfa-logic'", new String[0]);
		con.exec("insert into $[plat].ctrl_logic (ctrl_id,title,database_link) values ('wfa-logic','wfa_mark','plat')", new String[0]);
		con.exec("drop table if exists $[plat].wfa_marked", new String[0]);
		con.exec("create table $[plat].wfa_marked (id varchar(40))", new String[0]);
		// The function is created through the raw JDBC connection and inserts its one argument
		// into wfa_marked.
		try (java.sql.Statement st = con.con.createStatement()) {
			st.execute("create or replace function wfa_mark(v varchar) returns void language sql as 'insert into wfa_marked values (v)'");
		}
		Workflow wf = new BasicWorkflow("10");
		long entryId = wf.initialize("wfa-i", 100, null);
		wf.getPropertySet(entryId).setString("workflowToken", "wfa-token");
		String entry = String.valueOf(entryId);

		// Posts through button wfa-b with action %auditAndSave and row 7.
		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wfa-p", "programType", "WorkflowInput", "instanceId", "wfa-i",
				"entryId", entry, "action", "%auditAndSave", "buttonId", "wfa-b", "id", "7", "reason", "出差"), "POST");
		assertFalse(answer, answer.contains("\"success\":false"));
		// Form row 7 is kept in data_store, and the procedure received 7 and wrote it. Both are
		// read from the test's own connection after the page has answered.
		assertArrayEquals(new String[][] { { "7" } }, con.get("select data_id from $[work].data_store where instance_id='wfa-i'"));
		assertArrayEquals(new String[][] { { "7" } }, con.get("select id from $[plat].wfa_marked"));
	}

	/** The entry's step has no action 9: the update with it answers a failure, not a success. */
	@Test
	public void failsAnUpdateWhoseActionCannotBeTaken() throws Exception {
		String session = WebAppTestSupport.signIn();
		long entryId = entry(new BasicWorkflow("10"));

		// A POST carrying _method PUT, which the test treats as an update. actionId 9 names no
		// action of step 1.
		String answer = WebAppTestSupport.program(session, Map.of("_method", "PUT", "objectId", "wfk-p", "programType", "WorkflowInput", "instanceId",
				"wfk-i", "entryId", String.valueOf(entryId), "action", "%auditAndSave", "actionId", "9", "id", "7", "reason", "出差"), "POST");
		assertTrue(answer, answer.contains("\"success\":false"));
	}

	/** The entry was killed, so it cannot be activated again: the update with an action answers a failure, not a success. */
	@Test
	public void failsAnUpdateOfAKilledEntry() throws Exception {
		String session = WebAppTestSupport.signIn();
		Workflow wf = new BasicWorkflow("10");
		long entryId = entry(wf);
		// The entry is killed before the update is sent.
		wf.changeEntryState(entryId, WorkflowEntry.KILLED);

		String answer = WebAppTestSupport.program(session, Map.of("_method", "PUT", "objectId", "wfk-p", "programType", "WorkflowInput", "instanceId",
				"wfk-i", "entryId", String.valueOf(entryId), "action", "%auditAndSave", "actionId", "9", "id", "7", "reason", "出差"), "POST");
		assertTrue(answer, answer.contains("\"success\":false"));
	}
}
