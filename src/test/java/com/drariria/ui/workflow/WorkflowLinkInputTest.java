package com.drariria.ui.workflow;

import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.drariria.workflow.spi.WorkflowEntry;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.Map;

import org.junit.Test;

/** A workflow link input program keeps the form of a running entry and takes the chosen action on it. */
public class WorkflowLinkInputTest {

	/** The entry's step has no action 9: the update with it answers a failure, not a success. */
	@Test
	public void failsAnUpdateWhoseActionCannotBeTaken() throws Exception {
		String session = WebAppTestSupport.signIn();
		long entryId = entry(new BasicWorkflow("10"));

		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wfk-p", "programType", "WorkflowLinkInput", "instanceId", "wfk-i",
				"entryId", String.valueOf(entryId), "action", "%auditAndSave", "actionId", "9", "id", "7", "reason", "出差"), "PUT");
		assertTrue(answer, answer.contains("\"success\":false"));
	}

	/** The entry was killed, so it cannot be activated again: the update with an action answers a failure, not a success. */
	@Test
	public void failsAnUpdateOfAKilledEntry() throws Exception {
		String session = WebAppTestSupport.signIn();
		Workflow wf = new BasicWorkflow("10");
		long entryId = entry(wf);
		wf.changeEntryState(entryId, WorkflowEntry.KILLED);

		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wfk-p", "programType", "WorkflowLinkInput", "instanceId", "wfk-i",
				"entryId", String.valueOf(entryId), "action", "%auditAndSave", "actionId", "9", "id", "7", "reason", "出差"), "PUT");
		assertTrue(answer, answer.contains("\"success\":false"));
	}

	/** A new entry of the wfk-i instance, whose form program wfk-p keeps rows of the table wfk-t. */
	private static long entry(Workflow wf) throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		WorkflowInputTest.instance(con, "wfk-i", "wfk", WorkflowInputTest.DEFINITION);
		ProgramFixture.table(con, "wfk-t", "wfk_leave (id int primary key, reason varchar(40))", "(1,'old')",
				"(1,'Id','id',4),(2,'Reason','reason',12)");
		ProgramFixture.program(con, "wfk-p", "1", "wfk-t", "", null, "('wfk-p','wfk-t','1',1,'10','false',''),('wfk-p','wfk-t','2',2,'1','false','')");
		long entryId = wf.initialize("wfk-i", 100, null);
		wf.getPropertySet(entryId).setString("workflowToken", "wfk-token");
		return entryId;
	}
}
