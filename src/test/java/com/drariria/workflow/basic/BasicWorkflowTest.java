package com.drariria.workflow.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drariria.workflow.Workflow;
import com.drariria.workflow.loader.JDBCWorkflowFactory;
import com.drariria.workflow.spi.SimpleStep;
import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.sql.ConnectionManager;
import com.opensymphony.workflow.InvalidActionException;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A workflow instance defined as the workbench stores it (OSWorkflow XML in
 * workflow_instance.difination_body, with act_id/button_id meta) is started, moved on and
 * queried through the engine, the JDBC store and the JDBC workflow factory on the platform's
 * connections.
 */
public class BasicWorkflowTest {

    /**
     * Initial action 100 puts the instance in step 1 owned by u1. In step 1, action 1 is
     * restricted by OSUserGroupCondition and action 2 by DenyOwnerCondition, and both lead to step
     * 2.
     */
    private static final String DEFINITION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
            + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">\n"
            + "<workflow>\n"
            + " <registers><register type=\"class\" variable-name=\"empty\">"
            + "<arg name=\"class.name\">com.drariria.workflow.util.EmptyRegister</arg></register></registers>\n"
            + " <initial-actions><action id=\"100\" name=\"提交\"><meta name=\"act_id\">1</meta>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"队列中\" step=\"1\" owner=\"u1\"/>"
            + "</results></action></initial-actions>\n"
            + " <steps>\n"
            + "  <step id=\"1\" name=\"审批\"><meta name=\"act_id\">11</meta><actions>\n"
            + "   <action id=\"1\" name=\"同意\"><meta name=\"button_id\">b1</meta><meta name=\"program_id\">p1</meta>"
            + "<restrict-to><conditions type=\"AND\"><condition type=\"class\">"
            + "<arg name=\"class.name\">com.drariria.workflow.util.OSUserGroupCondition</arg></condition></conditions></restrict-to>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"完成\" step=\"2\" owner=\"u1\"/></results></action>\n"
            + "   <action id=\"2\" name=\"撤回\"><restrict-to><conditions type=\"AND\"><condition type=\"class\">"
            + "<arg name=\"class.name\">com.drariria.workflow.util.DenyOwnerCondition</arg></condition></conditions></restrict-to>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"撤回\" step=\"2\"/></results></action>\n"
            + "  </actions></step>\n"
            + "  <step id=\"2\" name=\"结束\"/>\n"
            + " </steps>\n"
            + "</workflow>\n";

    /**
     * Deleting first lets the setup run again.
     */
    @BeforeClass
    public static void start() throws Exception {
        WebAppTestSupport.startPlatform();
        EasyConnection plat = ConnectionManager.currentManager().getConnection("plat");
        plat.exec("delete from $[plat].workflow_instance where instance_id=?", new String[]{"wf-test-leave"});
        plat.exec("insert into $[plat].workflow_instance (instance_id,workflowid,instance_name,difination_body) values (?,?,?,?)",
                new String[]{"wf-test-leave", "wf-test", "请假", DEFINITION});
        // Called after the definition row is written, so the factory is rebuilt and reads that
        // row.
        JDBCWorkflowFactory.destroy();
    }

    @Test
    public void refusesAnActionTheCallerMayNotTake() throws Exception {
        // u1 is also the owner that action 100 sets on step 1.
        Workflow wf = new BasicWorkflow("u1");
        // 100 is the initial action id in DEFINITION.
        long id = wf.initialize("wf-test-leave", 100, null);
        try {
            // Action 2 is denied to the owner, and u1 is the owner.
            wf.doAction(id, 2, null);
            fail("the owner withdrew");
        } catch (InvalidActionException expected) {
        }
        // A refused action leaves the instance in step 1.
        assertEquals(1, ((SimpleStep) wf.getCurrentSteps(id).get(0)).getStepId());
    }
}
