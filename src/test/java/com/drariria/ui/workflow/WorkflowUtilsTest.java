/*
 * Builds two workbench workflows in the plat tables and saves one XML body through the workbench
 * Workflow. One test checks that the body reaches both instances of wfu-2. The other starts an
 * entry on the instance granted to a dept of wfu-1, checks which user sees the step's action and
 * which button is available, then fires the button through WorkflowUtils.doAction and checks that
 * the entry completes with step 1 in its history.
 */
package com.drariria.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.workflow.WorkflowFactory;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.drariria.workflow.spi.SimpleStep;
import com.drariria.workflow.spi.WorkflowEntry;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A workflow defined in the workbench (object tree node, workflow_base, an instance granted to a
 * dept, the designer's body saved through the workbench Workflow) is started on its instance,
 * moved on by the button of a list program and queried the way the ui workflow programs do.
 */
public class WorkflowUtilsTest {

    /**
     * Initial action 100 puts the entry on step 1 with status 审批中 and owner u1. Step 1's act_id is
     * wfu-act2, and its action 1 carries button_id b-ok and program_id wfu-prg, which the Param of
     * the second test gives as buttonId and objectId. Action 1 leads to step 2, which has no
     * actions.
     */
    private static final String DEFINITION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
            + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">\n"
            + "<workflow>\n"
            + " <initial-actions><action id=\"100\" name=\"提交\"><meta name=\"act_id\">wfu-act1</meta>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"审批中\" step=\"1\" owner=\"u1\"/></results>"
            + "</action></initial-actions>\n"
            + " <steps>\n"
            + "  <step id=\"1\" name=\"审批\"><meta name=\"act_id\">wfu-act2</meta><actions>\n"
            + "   <action id=\"1\" name=\"同意\"><meta name=\"button_id\">b-ok</meta><meta name=\"program_id\">wfu-prg</meta>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"完成\" step=\"2\"/></results></action>\n"
            + "  </actions></step>\n"
            + "  <step id=\"2\" name=\"结束\"/>\n"
            + " </steps>\n"
            + "</workflow>\n";

    /**
     * Opened once in start and used by the setup and by every test.
     */
    private static Connection con;

    @BeforeClass
    public static void start() throws Exception {
        WebAppTestSupport.startPlatform();
        con = new Connection(KingleSystem.getConnection("plat"));
        // Each id's old rows are deleted before insert, so a rerun after a failed run starts from
        // the same rows.
        con.exec("delete from $[plat].object_base where object_id='wfu-1'", new String[0]);
        con.exec("delete from $[plat].workflow_base where object_id='wfu-1'", new String[0]);
        con.exec("delete from $[plat].workflow_instance where workflowid='wfu-1'", new String[0]);
        con.exec("delete from $[plat].workflowauth where instance_id='wfu-1-i'", new String[0]);
        con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('wfu-1','0',16,'请假')", new String[0]);
        con.exec("insert into $[plat].workflow_base (object_id,workflowlogic_name,workflowphy_name,save_record) values ('wfu-1','请假','leave','y')", new String[0]);
        con.exec("insert into $[plat].workflow_instance (instance_id,workflowid,instance_name) values ('wfu-1-i','wfu-1','请假-办公室')", new String[0]);
        // This grant ties instance wfu-1-i to dept wfu-dept; getInstanceId("wfu-dept") later
        // returns it.
        con.exec("insert into $[plat].workflowauth (instance_id,deptid,roleid) values ('wfu-1-i','wfu-dept','-9')", new String[0]);
        // Runs after the inserts for wfu-1, so what it loads includes them.
        ObjectManager.loadObject(con, "wfu-1");
        con.exec("delete from $[plat].object_base where object_id='wfu-2'", new String[0]);
        con.exec("delete from $[plat].workflow_base where object_id='wfu-2'", new String[0]);
        con.exec("delete from $[plat].workflow_instance where workflowid='wfu-2'", new String[0]);
        con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('wfu-2','0',16,'报销')", new String[0]);
        con.exec("insert into $[plat].workflow_base (object_id,workflowlogic_name,workflowphy_name,save_record) values ('wfu-2','报销','expense','y')", new String[0]);
        // wfu-2 gets two instances, the case savedBodyReachesEveryInstance needs.
        con.exec("insert into $[plat].workflow_instance (instance_id,workflowid,instance_name) values ('wfu-2-i','wfu-2','报销-办公室'),"
                + "('wfu-2-j','wfu-2','报销-财务')", new String[0]);
        ObjectManager.loadObject(con, "wfu-2");
    }

    /** The designer's body saved through the workbench Workflow reaches every instance of it, in the cache as in the table. */
    @Test
    public void savedBodyReachesEveryInstance() throws Exception {
        com.drariria.workbench.workflow.Workflow defined = WorkflowFactory.getInstance().getWorkflow(con, "wfu-2");
        defined.updateDifinationBody(con, DEFINITION, "wfu-sys", "u1");
        assertEquals(DEFINITION, defined.getWorkflowInstance("wfu-2-i").getDifinationBody());
        assertEquals(DEFINITION, defined.getWorkflowInstance("wfu-2-j").getDifinationBody());
    }

    @Test
    public void startsMovesByButtonAndQueriesAWorkbenchWorkflow() throws Exception {
        com.drariria.workbench.workflow.Workflow defined = WorkflowFactory.getInstance().getWorkflow(con, "wfu-1");
        // Each test saves the body on its own definition, so neither depends on the other having
        // run.
        defined.updateDifinationBody(con, DEFINITION, "wfu-sys", "u1");
        String instanceId = defined.getInstanceId("wfu-dept");
        assertEquals("wfu-1-i", instanceId);

        // The engine starts the entry on the instance.
        Workflow wf = new BasicWorkflow("u1");
        // Action 100 is DEFINITION's initial action; its result sets step 1 and status 审批中.
        long entryId = wf.initialize(instanceId, 100, null);
        assertEquals("审批中", ((SimpleStep) wf.getCurrentSteps(entryId).get(0)).getStatus());
        // u1 owns step 1 through the initial result, so step 1's act_id, wfu-act2, is returned and
        // not the initial action's wfu-act1.
        assertEquals("wfu-act2", WorkflowUtils.getCurrentAction("u1", "", wf, wf.getWorkflowDescriptor(instanceId), entryId));
        // A user who neither owns the step nor has a role with strategies gets no action.
        assertEquals("0", WorkflowUtils.getCurrentAction("u2", "", wf, wf.getWorkflowDescriptor(instanceId), entryId));
        // b-ok is the button_id of action 1, which step 1 offers; no action names b-no.
        assertTrue(WorkflowUtils.haveAction("b-ok", wf.getAvailableActions(entryId, null), wf, entryId, instanceId));
        assertFalse(WorkflowUtils.haveAction("b-no", wf.getAvailableActions(entryId, null), wf, entryId, instanceId));

        // The program and button ids together select action 1 of the entry's current step.
        Param param = new Param();
        param.put("userId", "u1");
        param.put("instanceId", instanceId);
        param.put("objectId", "wfu-prg");
        param.put("buttonId", "b-ok");
        param.put("entryId", String.valueOf(entryId));
        WorkflowUtils.doAction(param);

        // Action 1 leads to step 2, which has no actions, so the entry is completed and has no
        // current step.
        assertEquals(WorkflowEntry.COMPLETED, wf.getEntryState(entryId));
        assertTrue(wf.getCurrentSteps(entryId).isEmpty());
        // The history entry at index 1 must be step 1, finished by action 1, the action that
        // button b-ok names.
        SimpleStep done = (SimpleStep) wf.getHistorySteps(entryId).get(1);
        assertEquals(1, done.getStepId());
        assertEquals(1, done.getActionId());
    }
}
