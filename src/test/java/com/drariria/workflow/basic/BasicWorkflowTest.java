package com.drariria.workflow.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drariria.workflow.Workflow;
import com.drariria.workflow.config.DefaultConfiguration;
import com.drariria.workflow.loader.JDBCWorkflowFactory;
import com.drariria.workflow.spi.SimpleStep;
import com.drariria.workflow.spi.WorkflowEntry;
import com.drariria.workflow.spi.WorkflowStore;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;
import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.query.FieldExpression;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A workflow instance defined as the workbench stores it (OSWorkflow XML in
 * workflow_instance.difination_body, with act_id/button_id meta) is started, moved on and
 * queried through the engine, the JDBC store and the JDBC workflow factory on the platform's
 * connections.
 */
public class BasicWorkflowTest {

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

    @BeforeClass
    public static void start() throws Exception {
        if (System.getProperty("yacus_config") == null) {
            System.setProperty("yacus_config", new File("src/main/webapp/WEB-INF/kingle.xml").getAbsolutePath());
        }
        KingleSystem.SERVER_START();
        EasyConnection plat = ConnectionManager.currentManager().getConnection("plat");
        plat.exec("delete from $[plat].workflow_instance where instance_id=?", new String[]{"wf-test-leave"});
        plat.exec("insert into $[plat].workflow_instance (instance_id,workflowid,instance_name,difination_body) values (?,?,?,?)",
                new String[]{"wf-test-leave", "wf-test", "请假", DEFINITION});
        JDBCWorkflowFactory.destroy();
    }

    @Test
    public void startsMovesAndQueriesAnEntry() throws Exception {
        Workflow wf = new BasicWorkflow("u1");
        long id = wf.initialize("wf-test-leave", 100, null);
        wf.getPropertySet(id).setString("dataId", "42");

        List current = wf.getCurrentSteps(id);
        assertEquals(1, current.size());
        SimpleStep step = (SimpleStep) current.get(0);
        assertEquals(1, step.getStepId());
        assertEquals("u1", step.getOwner());
        assertEquals("队列中", step.getStatus());
        assertEquals("11", wf.getWorkflowDescriptor("wf-test-leave").getStep(1).getMetaAttributes().get("act_id"));
        // the owner may approve but not withdraw; another user may withdraw
        assertArrayEquals(new int[]{1}, wf.getAvailableActions(id, null));
        assertArrayEquals(new int[]{1, 2}, new BasicWorkflow("u2").getAvailableActions(id, null));

        wf.doAction(id, 1, null, "同意请假");

        Workflow other = new BasicWorkflow("u2");
        assertEquals("42", other.getPropertySet(id).getString("dataId"));
        assertEquals(WorkflowEntry.COMPLETED, other.getEntryState(id));
        // the last step has no actions, so the entry completes and both steps go to history
        List history = other.getHistorySteps(id);
        assertEquals(2, history.size());
        SimpleStep done = (SimpleStep) history.get(history.size() - 1);
        assertEquals(1, done.getStepId());
        assertEquals("同意请假", done.getComment());
        assertEquals("u1", done.getCaller());
        assertEquals(1, done.getActionId());
        WorkflowStore store = (WorkflowStore) DefaultConfiguration.INSTANCE.getWorkflowStore();
        assertEquals("u1", store.findEntry(id).getCaller());

        List found = other.query(new WorkflowExpressionQuery(new FieldExpression(FieldExpression.CALLER,
                FieldExpression.HISTORY_STEPS, FieldExpression.EQUALS, "u1")));
        assertTrue(found.contains(new Long(id)));
    }

    @Test
    public void refusesAnActionTheCallerMayNotTake() throws Exception {
        Workflow wf = new BasicWorkflow("u1");
        long id = wf.initialize("wf-test-leave", 100, null);
        try {
            wf.doAction(id, 2, null);
            fail("the owner withdrew");
        } catch (InvalidActionException expected) {
        }
        assertEquals(1, ((SimpleStep) wf.getCurrentSteps(id).get(0)).getStepId());
    }
}
