package com.drariria.ui.workflow;

import static org.junit.Assert.assertTrue;

import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.drariria.workflow.spi.WorkflowEntry;
import com.evdedex.WebAppTestSupport;

import java.util.Map;

import org.junit.Test;

/** A workflow link input program keeps the form of a running entry and takes the chosen action on it. */
public class WorkflowLinkInputTest {

	/** The entry's step has no action 9: the update with it answers a failure, not a success. */
	@Test
	public void failsAnUpdateWhoseActionCannotBeTaken() throws Exception {
		String session = WebAppTestSupport.signIn();
		long entryId = WorkflowInputTest.entry(new BasicWorkflow("10"));

		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wfk-p", "programType", "WorkflowLinkInput", "instanceId", "wfk-i",
				"entryId", String.valueOf(entryId), "action", "%auditAndSave", "actionId", "9", "id", "7", "reason", "出差"), "PUT");
		assertTrue(answer, answer.contains("\"success\":false"));
	}

	/** The entry was killed, so it cannot be activated again: the update with an action answers a failure, not a success. */
	@Test
	public void failsAnUpdateOfAKilledEntry() throws Exception {
		String session = WebAppTestSupport.signIn();
		Workflow wf = new BasicWorkflow("10");
		long entryId = WorkflowInputTest.entry(wf);
		wf.changeEntryState(entryId, WorkflowEntry.KILLED);

		String answer = WebAppTestSupport.program(session, Map.of("objectId", "wfk-p", "programType", "WorkflowLinkInput", "instanceId", "wfk-i",
				"entryId", String.valueOf(entryId), "action", "%auditAndSave", "actionId", "9", "id", "7", "reason", "出差"), "PUT");
		assertTrue(answer, answer.contains("\"success\":false"));
	}
}
