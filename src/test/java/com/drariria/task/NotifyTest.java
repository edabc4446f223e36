package com.drariria.task;

import static org.junit.Assert.assertArrayEquals;

import com.drariria.Connection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.task.TaskSchedule;

import java.util.HashMap;

import org.junit.Test;

/**
 * A mail notify definition (ctrl_notify type 2) runs as its task: the subject and body templates are
 * rendered from a query of the query designer named in the body, the receivers are the address
 * column of another query, and each receiver gets an inform row with the rendered title and content
 * and its inform_user row, as UMSService reads them.
 */
public class NotifyTest {

    // ${Query_<id without hyphens>.column} names the query nt000000-0000-0000-0000-000000000001
    private static final String STATE = "Query_nt000000000000000000000000000001.state";

    /** The receivers, the state query and the notify definition nt-task with the given body. */
    private static Connection define(String content) throws Exception {
        WebAppTestSupport.startPlatform();
        Connection con = new Connection(KingleSystem.getConnection("plat"));
        // Receivers live in the work schema, the state in plat; each query's import names its
        // table with the schema.
        con.exec("create table if not exists $[work].nt_receiver (name varchar(20), email varchar(60))", new String[0]);
        con.exec("delete from $[work].nt_receiver", new String[0]);
        // Cy has an empty address, and the expected notices are only Ann's and Bob's.
        con.exec("insert into $[work].nt_receiver values ('Ann','ann@localhost'),('Bob','bob@localhost'),('Cy','')", new String[0]);
        con.exec("create table if not exists $[plat].nt_backup (state varchar(40))", new String[0]);
        con.exec("delete from $[plat].nt_backup", new String[0]);
        con.exec("insert into $[plat].nt_backup values ('nt disk full')", new String[0]);
        // The second id, with its hyphens removed, is the one STATE names.
        String[][] queries = { { "nt-recv", "email", "$[work].nt_receiver" }, { "nt000000-0000-0000-0000-000000000001", "state", "$[plat].nt_backup" } };
        for (String[] q : queries) {
            // Clears rows from earlier runs for these query ids before inserting.
            for (String t : new String[] { "app_query", "app_query_column", "app_query_import" })
                con.exec("delete from $[plat]." + t + " where query_id=?", new String[] { q[0] });
            con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values (?,?,'','0')", new String[] { q[0], q[1] });
            // The point "tab1.<column>" refers to the alias tab1 given in app_query_import.
            con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values (?,0,?,?)", new String[] { q[0], q[1], "tab1." + q[1] });
            con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values (?,'tab1',?)", new String[] { q[0], q[2] });
        }
        con.exec("delete from $[plat].ctrl_notify where object_id='nt-task'", new String[0]);
        // Receivers come from the email column of nt-recv; the subject renders from STATE as the
        // body does.
        con.exec("insert into $[plat].ctrl_notify (object_id,notify_type,query_id,address_item,content,subject,report_id) values ('nt-task','2','nt-recv','email',?,?,'')",
                new String[] { content, "Backup: ${" + STATE + "}" });
        return con;
    }

    @Test
    public void mailDefinitionWritesOneNoticePerReceiver() throws Exception {
        Connection con = define("<b>${" + STATE + "}</b>");
        Notify task = new Notify();
        try {
            task.setRunnerName("nt-task_s1");
            task.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

            con = new Connection(KingleSystem.getConnection("utils"));
            String[][] sent = con.get("select b.receiver,a.inform_kind,a.content,b.status from $[utils].inform a join $[utils].inform_user b on a.inform_id=b.inform_id"
                    + " where a.inform_title='Backup: nt disk full' order by b.receiver");
            // Both notices are mail kind 2 with status 0, still pending.
            assertArrayEquals(new String[][] { { "ann@localhost", "2", "<b>nt disk full</b>", "0" }, { "bob@localhost", "2", "<b>nt disk full</b>", "0" } }, sent);
        } finally {
            // the notices stay pending otherwise, and the notification service would send them
            con = new Connection(KingleSystem.getConnection("utils"));
            // The inform_user rows are found through the inform rows, so they go before the inform
            // rows.
            con.exec("delete from $[utils].inform_user where inform_id in (select inform_id from $[utils].inform where inform_title='Backup: nt disk full')", new String[0]);
            con.exec("delete from $[utils].inform where inform_title='Backup: nt disk full'", new String[0]);
        }
    }

    /** A body that fails to render (it names a value that no query gives) writes no notice. */
    @Test
    public void bodyThatFailsToRenderWritesNoNotice() throws Exception {
        // No query gives nt_note, so rendering the body fails.
        define("<b>${" + STATE + "} ${nt_note}</b>");
        Notify task = new Notify();
        try {
            task.setRunnerName("nt-task_s1");
            task.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

            Connection con = new Connection(KingleSystem.getConnection("utils"));
            // Nothing is written for any receiver, Ann and Bob included.
            assertArrayEquals(new String[][] { { "0" } }, con.get("select count(*) from $[utils].inform where inform_title='Backup: nt disk full'"));
        } finally {
            Connection con = new Connection(KingleSystem.getConnection("utils"));
            con.exec("delete from $[utils].inform_user where inform_id in (select inform_id from $[utils].inform where inform_title='Backup: nt disk full')", new String[0]);
            con.exec("delete from $[utils].inform where inform_title='Backup: nt disk full'", new String[0]);
        }
    }
}
