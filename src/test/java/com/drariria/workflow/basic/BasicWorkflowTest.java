/*
 * Runs OSWorkflow entries of one stored definition through BasicWorkflow as user u1 and checks
 * which step they end on. The initial action 100 puts a new entry on step 1 owned by u1. Step 1
 * offers action 2 behind DenyOwnerCondition, plus actions 3, 4 and 5, whose Logic pre-function
 * takes the prg_base row named by its parent_id. By that row's task_type it calls a procedure (1),
 * runs a stored script (2) or imports query rows (3). Each test deletes and then seeds the
 * prg_base, ctrl_logic, app_script or table rows it needs, so reruns start alike. The connection
 * tests reset the shared ConnectionManager and count what Logic leaves open.
 */
package com.drariria.workflow.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.loader.JDBCWorkflowFactory;
import com.drariria.workflow.spi.SimpleStep;
import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;
import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashSet;
import java.util.Set;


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
     * Every action but 2 moves the entry to step 2 with owner u1. Actions 3, 4 and 5 differ only
     * in the parent_id handed to Logic: wf-test-logic, wf-test-import and wf-test-script. The
     * initial action and step 1 carry act_id meta, and action 1 carries button_id and program_id
     * meta.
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
            + "   <action id=\"3\" name=\"计算\"><pre-functions><function type=\"class\">"
            + "<arg name=\"class.name\">com.drariria.workflow.util.Logic</arg><arg name=\"parent_id\">wf-test-logic</arg>"
            + "</function></pre-functions>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"完成\" step=\"2\" owner=\"u1\"/></results></action>\n"
            + "   <action id=\"4\" name=\"导入\"><pre-functions><function type=\"class\">"
            + "<arg name=\"class.name\">com.drariria.workflow.util.Logic</arg><arg name=\"parent_id\">wf-test-import</arg>"
            + "</function></pre-functions>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"完成\" step=\"2\" owner=\"u1\"/></results></action>\n"
            + "   <action id=\"5\" name=\"脚本\"><pre-functions><function type=\"class\">"
            + "<arg name=\"class.name\">com.drariria.workflow.util.Logic</arg><arg name=\"parent_id\">wf-test-script</arg>"
            + "</function></pre-functions>"
            + "<results><unconditional-result old-status=\"Finished\" status=\"完成\" step=\"2\" owner=\"u1\"/></results></action>\n"
            + "  </actions></step>\n"
            + "  <step id=\"2\" name=\"结束\"/>\n"
            + " </steps>\n"
            + "</workflow>\n";

    @BeforeClass
    public static void start() throws Exception {
        // Starts the platform with the shipped config unless a config is already set; the workflow
        // classes below run on its connections.
        WebAppTestSupport.startPlatform();
        EasyConnection plat = ConnectionManager.currentManager().getConnection("plat");
        // Deleting before inserting keeps the instance id wf-test-leave unique across runs;
        // initialize is called with that id.
        plat.exec("delete from $[plat].workflow_instance where instance_id=?", new String[]{"wf-test-leave"});
        plat.exec("insert into $[plat].workflow_instance (instance_id,workflowid,instance_name,difination_body) values (?,?,?,?)",
                new String[]{"wf-test-leave", "wf-test", "请假", DEFINITION});
        // Destroys the JDBCWorkflowFactory instance only after the definition is stored, so the
        // next use starts from a fresh one.
        JDBCWorkflowFactory.destroy();
    }

    @Test
    public void refusesAnActionTheCallerMayNotTake() throws Exception {
        // The caller u1 is also the owner the initial action assigns.
        Workflow wf = new BasicWorkflow("u1");
        long id = wf.initialize("wf-test-leave", 100, null);
        try {
            // Action 2 is restricted by DenyOwnerCondition and u1 owns the entry, so the engine
            // refuses it.
            wf.doAction(id, 2, null);
            fail("the owner withdrew");
        } catch (InvalidActionException expected) {
        }
        // A refused action leaves the entry on step 1.
        assertEquals(1, ((SimpleStep) wf.getCurrentSteps(id).get(0)).getStepId());
    }

    /** The action's function calls the procedure of its ctrl_logic row on a connection that is not set up. */
    @Test
    public void failsAnActionWhoseProcedureCannotBeCalled() throws Exception {
        EasyConnection plat = ConnectionManager.currentManager().getConnection("plat");
        plat.exec("delete from $[plat].prg_base where object_id=?", new String[]{"wf-test-logic"});
        // task_type '1' selects the procedure path for wf-test-logic, the parent_id of action 3.
        plat.exec("insert into $[plat].prg_base (object_id,task_type) values (?,'1')", new String[]{"wf-test-logic"});
        plat.exec("delete from $[plat].ctrl_logic where ctrl_id=?", new String[]{"wf-test-logic"});
        // database_link names a connection that no config defines, so the call cannot be made.
        plat.exec("insert into $[plat].ctrl_logic (ctrl_id,title,database_link) values (?,'wf_test_calc','wf-test-nolink')",
                new String[]{"wf-test-logic"});
        // assertActionFails expects a WorkflowException and the entry still on step 1.
        assertActionFails(3, "the procedure was not called, yet the entry moved on");
    }

    /** The action's function runs a stored script whose lookup fails (the script table is not there). */
    @Test
    public void failsAnActionWhoseScriptCannotBeRead() throws Exception {
        EasyConnection plat = ConnectionManager.currentManager().getConnection("plat");
        plat.exec("delete from $[plat].prg_base where object_id=?", new String[]{"wf-test-script"});
        // task_type '2' selects the script path for action 5.
        plat.exec("insert into $[plat].prg_base (object_id,task_type) values (?,'2')", new String[]{"wf-test-script"});
        // Renaming app_script away makes the script lookup fail without touching its rows.
        plat.exec("alter table $[plat].app_script rename to wf_test_app_script", new String[0]);
        try {
            assertActionFails(5, "the script was not read, yet the entry moved on");
        } finally {
            // The rename back sits in finally, so later tests that read and write app_script find
            // the table even if this assertion fails.
            ConnectionManager.currentManager().getConnection("plat")
                    .exec("alter table $[plat].wf_test_app_script rename to app_script", new String[0]);
        }
    }

    /** The action's function imports the rows of a query into the table its ctrl_tabquery row names, a row of the same key replaced. */
    @Test
    public void importsTheQueryRowsIntoTheMappedTable() throws Exception {
        Connection plat = new Connection(KingleSystem.getConnection("plat"));
        // A source table with keys 1 and 2 and its column metadata. The target below already holds
        // keys 1 and 9, both named old.
        ProgramFixture.table(plat, "wf-test-src", "wf_test_src (code int primary key, title varchar(40))", "(1,'one'),(2,'two')",
                "(1,'编号','code',4),(2,'名称','title',12)");
        ProgramFixture.table(plat, "wf-test-to", "wf_test_to (id int primary key, name varchar(40))", "(1,'old'),(9,'old')",
                "(1,'编号','id',4),(2,'名称','name',12)");
        // Query wf-test-q selects code and title from the source table under alias tab1.
        ProgramFixture.query(plat, "wf-test-q", "wf_test_src", "('wf-test-q',0,'code','tab1.code'),('wf-test-q',1,'title','tab1.title')");
        plat.exec("delete from $[plat].prg_base where object_id='wf-test-import'", new String[0]);
        // task_type '3' selects the import path for action 4, whose parent_id is wf-test-import.
        plat.exec("insert into $[plat].prg_base (object_id,task_type) values ('wf-test-import','3')", new String[0]);
        // Ties the import program to target table wf-test-to and source query wf-test-q.
        ProgramFixture.transfer(plat, "wf-test-import", "wf-test-to", "wf-test-q");
        Workflow wf = new BasicWorkflow("u1");
        long id = wf.initialize("wf-test-leave", 100, null);
        // The entry's dataId and exportItem properties are set before the action runs; leftOpen
        // uses the same exportItem value.
        wf.getPropertySet(id).setString("dataId", "");
        wf.getPropertySet(id).setString("exportItem", "-99999");
        wf.doAction(id, 4, null);
        // Source row 1 replaces target row 1 (old becomes one) and row 2 is added. Row 9 is absent
        // from the source and stays old.
        assertArrayEquals(new String[][]{{"1", "one"}, {"2", "two"}, {"9", "old"}},
                new Connection(KingleSystem.getConnection("plat")).get("select id,name from $[plat].wf_test_to order by id"));
    }

    /**
     * Logic's own connections are closed when it returns early (a procedure task without its ctrl_logic row) and when it
     * fails (a procedure that does not exist, a script that throws).
     */
    @Test
    public void closesItsConnectionsWhenTheProcedureOrScriptEndsEarlyOrFails() throws Exception {
        EasyConnection plat = ConnectionManager.currentManager().getConnection("plat");
        // Both programs are reset: the procedure task gets no ctrl_logic row, and the script task
        // gets a script that throws.
        plat.exec("delete from $[plat].prg_base where object_id in ('wf-test-logic','wf-test-script')", new String[0]);
        plat.exec("insert into $[plat].prg_base (object_id,task_type) values ('wf-test-logic','1'),('wf-test-script','2')", new String[0]);
        plat.exec("delete from $[plat].ctrl_logic where ctrl_id='wf-test-logic'", new String[0]);
        plat.exec("delete from $[plat].app_script where module_id='wf-test-script'", new String[0]);
        plat.exec("insert into $[plat].app_script (module_id,script_content) values ('wf-test-script','throw new Exception();')",
                new String[0]);
        // First case: action 3 finds no ctrl_logic row and returns early.
        assertEquals(0, leftOpen(3));
        // leftOpen closed every managed connection, so plat is fetched again before the next
        // insert.
        plat = ConnectionManager.currentManager().getConnection("plat");
        // The row now exists but names procedure wf_test_none on plat, which does not exist, so
        // the call fails.
        plat.exec("insert into $[plat].ctrl_logic (ctrl_id,title,database_link) values ('wf-test-logic','wf_test_none','plat')", new String[0]);
        assertEquals(0, leftOpen(3));
        // Action 5 runs the stored script, which throws.
        assertEquals(0, leftOpen(5));
    }

    /** Logic's own connections are closed when an import's insert fails and when its source query fails. */
    @Test
    public void closesItsConnectionsWhenTheImportFails() throws Exception {
        // Reuses the import test to build both tables, the query and the transfer, and to run one
        // import that succeeds.
        importsTheQueryRowsIntoTheMappedTable();
        EasyConnection plat = ConnectionManager.currentManager().getConnection("plat");
        // Without the target table the import's insert fails.
        plat.exec("drop table $[plat].wf_test_to", new String[0]);
        assertEquals(0, leftOpen(4));
        // Fetched again because the previous leftOpen closed the managed connections.
        plat = ConnectionManager.currentManager().getConnection("plat");
        // Without the source table the import's query fails.
        plat.exec("drop table $[plat].wf_test_src", new String[0]);
        assertEquals(0, leftOpen(4));
    }

    /** Takes the action on a new entry and checks that it fails and leaves the entry at its first step. */
    private static void assertActionFails(int action, String moved) throws Exception {
        Workflow wf = new BasicWorkflow("u1");
        long id = wf.initialize("wf-test-leave", 100, null);
        // dataId 1 is set before the action, as in leftOpen.
        wf.getPropertySet(id).setString("dataId", "1");
        try {
            // Any WorkflowException counts as the expected failure; reaching fail means the action
            // went through.
            wf.doAction(id, action, null);
            fail(moved);
        } catch (WorkflowException expected) {
        }
        // The failed action must not have moved the entry off step 1.
        assertEquals(1, ((SimpleStep) wf.getCurrentSteps(id).get(0)).getStepId());
    }

    /**
     * Takes the action on a new entry, a failure let pass, and counts the connections left open besides one per name (the
     * shared one, which the plat connection is from the start).
     */
    private static int leftOpen(int action) throws Exception {
        Workflow wf = new BasicWorkflow("u1");
        long id = wf.initialize("wf-test-leave", 100, null);
        wf.getPropertySet(id).setString("dataId", "1");
        wf.getPropertySet(id).setString("exportItem", "-99999");
        // Closes the manager's connections and opens plat again, so the action starts with plat as
        // its only managed connection.
        ConnectionManager.currentManager().close();
        ConnectionManager.currentManager().getConnection("plat");
        try {
            // Failures are swallowed, because only the connections left behind are counted.
            wf.doAction(id, action, null);
        } catch (WorkflowException | RuntimeException failed) {
        }
        Set<String> names = new HashSet<>();
        int open = 0;
        // clear hands back the connections the manager held, and each one is closed here so the
        // next test starts without them.
        for (EasyConnection con : ConnectionManager.currentManager().clear()) {
            // A closed connection fails the first test, so names.add is never reached and it
            // neither counts nor claims its name. The first open connection per name is the shared
            // one, and each further open one counts: two open plat connections give 1.
            if (!con.isClosed() && !names.add(con.getConnectionName())) {
                open++;
            }
            con.close();
        }
        return open;
    }
}
