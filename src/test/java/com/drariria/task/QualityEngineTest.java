/*
 * Drives the quality check runner over rows in the work database and checks what it writes to
 * quality_result, quality_result_detail and quality_result_summary. Setup creates and fills
 * qe_person, registers it in the plat metadata tables as qe-tab and seeds the error-level
 * dictionary. It then defines two checks of that table: qe-q, with a script rule and an age range
 * rule, run directly, and qe-f, with a capitals pattern rule, run through a schedule. Other tests
 * define their own checks in their bodies. Each definition is deleted before it is inserted and
 * removed from the QualityFactory instance, so the engine sees the rows just written.
 */
package com.drariria.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drariria.Connection;
import com.drariria.database.MetaFactory;
import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.dataobject.objectdef.ObjectDefinition;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.process.rulestep.ValidateForPattern;
import com.drariria.workbench.quality.QualityFactory;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.evdedex.server.KingleTaskService;
import com.evdedex.task.TaskSchedule;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quality check defined as the workbench keeps it (quality_base with its rule set, a column
 * rule, an instance, the sys_task that names it) runs as its task over a registered table that the
 * test fills; the rejected records, their rule errors and the summary per error level are read
 * back from the result tables.
 */
public class QualityEngineTest {

    /**
     * Script rules stored as qe-q's script content: they reject a record whose qe_person.name is
     * null, at error level 1. The qe-q test expects the description for row 2, whose name is '',
     * to contain the name column's label followed by this errorMessage.
     */
    private static final String RULES = "<dataAnalysisRules xmlns=\"http://www.sun.com/schema/DI\"><cleansingRules><ruleList>"
            + "<rule><if><condition><isnull fieldName=\"qe_person.name\"/></condition>"
            + "<then><reject fieldName=\"qe_person.name\" errorMessage=\"为空\" errorType=\"空值错误\" errorLevel=\"1\"/></then></if></rule>"
            + "</ruleList></cleansingRules></dataAnalysisRules>";

    /**
     * Shared by setup, registerTable and the tests; tests that run the engine first assign a new
     * connection to it.
     */
    private static Connection plat;

    @BeforeClass
    public static void start() throws Exception {
        WebAppTestSupport.startPlatform();
        plat = new Connection(KingleSystem.getConnection("plat"));
        Connection work = new Connection(KingleSystem.getConnection("work"));
        // create-if-not-exists plus delete leaves exactly these three rows; row 2 has an empty
        // name and age 150, outside the 0..120 range used below.
        work.exec("create table if not exists qe_person (id int primary key, name varchar(40), age int)", new String[0]);
        work.exec("delete from qe_person", new String[0]);
        work.exec("insert into qe_person (id,name,age) values (1,'Ann',30),(2,'',150),(3,'Bob',20)", new String[0]);

        // Column 1 (id) is the key; data_type is 4 for the int columns and 12 for name, matching
        // the table definition above.
        registerTable("qe-tab", "人员", "qe_person", 1, new String[][]{{"1", "编号", "id", "4", "8", "true", "1"},
                {"2", "姓名", "name", "12", "40", "false", "2"}, {"3", "年龄", "age", "4", "8", "false", "3"}});

        // the error-level dictionary (8) that the summary counts by
        plat.exec("insert into $[plat].dict_kind (kind_id,name,application_obj_id) values ('qe-kind','质检','0') on conflict do nothing", new String[0]);
        plat.exec("insert into $[plat].first_dict (option_id,kind_id,option_name,dict_type,value_length) values ('8','qe-kind','错误等级','1','1') on conflict do nothing", new String[0]);
        // One statement with three parameter rows for level codes 1, 2 and 3; on conflict do
        // nothing lets a rerun keep the existing rows.
        plat.exec("insert into $[plat].second_dict (index_id,option_id,option_code,option_value,allow_used,is_default) values (cast(? as int),'8',?,?,'true','false') on conflict do nothing",
                new String[][]{{"1", "1", "提示"}, {"2", "2", "错误"}, {"3", "3", "严重"}});

        plat.exec("delete from $[plat].quality_base where object_id='qe-q'", new String[0]);
        plat.exec("delete from quality_rule where quality_id='qe-q'", new String[0]);
        plat.exec("delete from $[plat].quality_instance where object_id='qe-q'", new String[0]);
        plat.exec("delete from $[plat].sys_task where task_id='qe-task'", new String[0]);
        // have_script 'true' makes the RULES text part of qe-q, beside the column rule inserted
        // next.
        plat.exec("insert into $[plat].quality_base (object_id,logic_name,name,tab_id,quality_type,inte,have_script,script_content) values ('qe-q','人员检查','qe_check','qe-tab','1','false','true',?)",
                new String[]{RULES});
        // age within 0..120, range errors at level 2
        plat.exec("insert into quality_rule (quality_id,col_id,seq,min_value,max_value,is_null,regex_pattern,note_tip,error_type,range_error_level,format_error_level)"
                + " values ('qe-q','3',1,'0','120','false','','','1','2','1')", new String[0]);
        // An empty db_link makes the instance check the table's own database, as
        // instanceWithoutDblinkChecksTheTablesDatabase verifies.
        plat.exec("insert into $[plat].quality_instance (instance_id,object_id,instance_name,db_link,condition_type) values ('qe-i','qe-q','全部','','0')", new String[0]);
        // search_id ties the task to check qe-q; a runner name starting with qe-task_ selects this
        // task.
        plat.exec("insert into $[plat].sys_task (task_id,task_name,class_name,search_id) values ('qe-task','质检','com.drariria.task.QualityEngine','qe-q')", new String[0]);
        // Drops any held definition of qe-q, so the engine reads the rows just written.
        QualityFactory.getInstance().remove("qe-q");

        // a second check of the same table, scheduled: names must be capitals only, format errors at level 3
        plat.exec("delete from $[plat].quality_base where object_id='qe-f'", new String[0]);
        plat.exec("delete from quality_rule where quality_id='qe-f'", new String[0]);
        plat.exec("delete from $[plat].quality_instance where object_id='qe-f'", new String[0]);
        plat.exec("delete from $[plat].sys_task_schedule where schedule_id='qe-f-sched'", new String[0]);
        plat.exec("delete from $[plat].sys_task where task_id='qe-f-task'", new String[0]);
        plat.exec("insert into $[plat].quality_base (object_id,logic_name,name,tab_id,quality_type,inte,have_script) values ('qe-f','格式检查','qe_format','qe-tab','1','false','false')", new String[0]);
        // Only the pattern counts here: '[A-Z]+' on column 2 (name) with format_error_level 3; min
        // and max are empty.
        plat.exec("insert into quality_rule (quality_id,col_id,seq,min_value,max_value,is_null,regex_pattern,note_tip,error_type,range_error_level,format_error_level)"
                + " values ('qe-f','2',1,'','','false','[A-Z]+','大写','1','2','3')", new String[0]);
        plat.exec("insert into $[plat].quality_instance (instance_id,object_id,instance_name,db_link,condition_type) values ('qe-fi','qe-f','全部','','0')", new String[0]);
        plat.exec("insert into $[plat].sys_task (task_id,task_name,class_name,search_id) values ('qe-f-task','格式','com.drariria.task.QualityEngine','qe-f')", new String[0]);
        // The test starts this schedule with runNow as qe-f-task_qe-f-sched instead of waiting for
        // the time element.
        plat.exec("insert into $[plat].sys_task_schedule (schedule_id,task_id,task_conf) values ('qe-f-sched','qe-f-task',?)",
                new String[]{"<task upto='1000'><time><element value='60'/></time></task>"});
        QualityFactory.getInstance().remove("qe-f");
    }

    /**
     * Registers a table of the work database with its columns (id, lname, pname, data_type, length, not_null,
     * column_index) and a primary key on the column of the given id.
     */
    private static void registerTable(String id, String lname, String pname, int keyColumn, String[][] columns) throws Exception {
        // Clears all four metadata tables for this id first, so repeated registration leaves a
        // single definition.
        for (String t : new String[]{"meta_table", "meta_column", "meta_constraint", "meta_constraint_detail"}) {
            plat.exec("delete from $[plat]." + t + " where object_id=?", new String[]{id});
        }
        plat.exec("insert into $[plat].meta_table (object_id,lname,pname,type,dblink,auth) values (?,?,?,2,'work','false')", new String[]{id, lname, pname});
        // Prefixes each column row with the table id, so one batched insert fills meta_column.
        String[][] rows = new String[columns.length][];
        for (int i = 0; i < columns.length; i++) {
            rows[i] = new String[]{id, columns[i][0], columns[i][1], columns[i][2], columns[i][3], columns[i][4], columns[i][5], columns[i][6]};
        }
        plat.exec("insert into $[plat].meta_column (object_id,id,lname,pname,data_type,length,not_null,column_index)"
                + " values (?,cast(? as int),?,?,cast(? as int),cast(? as int),?,cast(? as int))", rows);
        // The constraint is named pk_ plus the physical name, which the detail row below repeats
        // to mark the key column.
        plat.exec("insert into $[plat].meta_constraint (object_id,constraint_name,constraint_type) values (?,?,'P')", new String[]{id, "pk_" + pname});
        plat.exec("insert into $[plat].meta_constraint_detail (object_id,constraint_name,column_id) values (?,?,cast(? as int))",
                new String[]{id, "pk_" + pname, String.valueOf(keyColumn)});
        // Reloads the table's metadata from the rows just written.
        MetaFactory.loadMetaTable(plat, id);
    }

    /** An instance without a dblink of its own checks the table's database, whatever the instance before it used. */
    @Test
    public void instanceWithoutDblinkChecksTheTablesDatabase() throws Exception {
        // Takes a new plat connection, since an engine run in an earlier test may have closed the
        // shared one.
        plat = new Connection(KingleSystem.getConnection("plat"));
        Connection work = new Connection(KingleSystem.getConnection("work"));
        // qe_other holds a copy of qe_person with only row 1 (age 30), which passes the age rule,
        // while the default qe_person still has row 2 (age 150).
        work.exec("create schema if not exists qe_other", new String[0]);
        work.exec("create table if not exists qe_other.qe_person (id int primary key, name varchar(40), age int)", new String[0]);
        work.exec("delete from qe_other.qe_person", new String[0]);
        work.exec("insert into qe_other.qe_person (id,name,age) values (1,'Ann',30)", new String[0]);
        plat.exec("delete from quality_dblink where link_id='qe-link'", new String[0]);
        // The link reaches the same database with currentSchema=qe_other, so instance qe-d1 scans
        // the copy and rejects nothing.
        plat.exec("insert into quality_dblink (link_id,name,dblink_name,url,username,passwd,maped_string) values ('qe-link','work','work',"
                + "'jdbc:postgresql://127.0.0.1:5432/kingle?stringtype=unspecified&currentSchema=qe_other','postgres','','qe_other')", new String[0]);
        plat.exec("delete from $[plat].quality_base where object_id='qe-d'", new String[0]);
        plat.exec("delete from quality_rule where quality_id='qe-d'", new String[0]);
        plat.exec("delete from $[plat].quality_instance where object_id='qe-d'", new String[0]);
        plat.exec("delete from $[plat].sys_task where task_id='qe-d-task'", new String[0]);
        plat.exec("insert into $[plat].quality_base (object_id,logic_name,name,tab_id,quality_type,inte,have_script) values ('qe-d','年龄检查','qe_link','qe-tab','1','false','false')", new String[0]);
        plat.exec("insert into quality_rule (quality_id,col_id,seq,min_value,max_value,is_null,regex_pattern,note_tip,error_type,range_error_level,format_error_level)"
                + " values ('qe-d','3',1,'0','120','false','','','1','2','1')", new String[0]);
        plat.exec("insert into $[plat].quality_instance (instance_id,object_id,instance_name,db_link,condition_type) values ('qe-d1','qe-d','另库','qe-link','0')", new String[0]);
        // qe-d2 has an empty db_link, so it must scan the work database's own qe_person instead of
        // reusing qe-d1's link, and so reject row 2.
        plat.exec("insert into $[plat].quality_instance (instance_id,object_id,instance_name,db_link,condition_type) values ('qe-d2','qe-d','本库','','0')", new String[0]);
        plat.exec("insert into $[plat].sys_task (task_id,task_name,class_name,search_id) values ('qe-d-task','年龄','com.drariria.task.QualityEngine','qe-d')", new String[0]);
        QualityFactory.getInstance().remove("qe-d");
        try {
            QualityEngine engine = new QualityEngine();
            engine.setRunnerName("qe-d-task_s1");
            engine.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

            work = new Connection(KingleSystem.getConnection("work"));
            // Both instances write into the default work schema's quality_result: nothing for
            // qe-d1, export_data 2 for qe-d2.
            assertEquals(0, work.get("select export_data from quality_result where quality_id='qe-d' and instance_id='qe-d1'").length);
            String[][] rejected = work.get("select export_data from quality_result where quality_id='qe-d' and instance_id='qe-d2'");
            assertEquals(1, rejected.length);
            assertEquals("2", rejected[0][0]);
        } finally {
            // Drops the schema and the link even when an assertion fails, so later tests see only
            // the default qe_person.
            work = new Connection(KingleSystem.getConnection("work"));
            work.exec("drop schema qe_other cascade", new String[0]);
            plat = new Connection(KingleSystem.getConnection("plat"));
            plat.exec("delete from quality_dblink where link_id='qe-link'", new String[0]);
        }
    }

    /** A table whose first column has a type the check cannot read (a point) is scanned over its other columns. */
    @Test
    public void columnOfAnUnsupportedTypeIsLeftOutOfTheScan() throws Exception {
        plat = new Connection(KingleSystem.getConnection("plat"));
        Connection work = new Connection(KingleSystem.getConnection("work"));
        // The point column comes first, so leaving it out shifts every later column; row 2 with
        // age 150 must still be the one rejected.
        work.exec("create table if not exists qe_spot (spot point, id int primary key, age int)", new String[0]);
        work.exec("delete from qe_spot", new String[0]);
        work.exec("insert into qe_spot (spot,id,age) values ('(0,0)',1,30),('(1,1)',2,150)", new String[0]);
        // The point column gets data_type 0, and the key is column 2 (id).
        registerTable("qe-spot", "地点", "qe_spot", 2, new String[][]{{"1", "位置", "spot", "0", "16", "false", "1"},
                {"2", "编号", "id", "4", "8", "true", "2"}, {"3", "年龄", "age", "4", "8", "false", "3"}});
        plat.exec("delete from $[plat].quality_base where object_id='qe-s'", new String[0]);
        plat.exec("delete from quality_rule where quality_id='qe-s'", new String[0]);
        plat.exec("delete from $[plat].quality_instance where object_id='qe-s'", new String[0]);
        plat.exec("delete from $[plat].sys_task where task_id='qe-s-task'", new String[0]);
        plat.exec("insert into $[plat].quality_base (object_id,logic_name,name,tab_id,quality_type,inte,have_script) values ('qe-s','地点检查','qe_spot','qe-spot','1','false','false')", new String[0]);
        plat.exec("insert into quality_rule (quality_id,col_id,seq,min_value,max_value,is_null,regex_pattern,note_tip,error_type,range_error_level,format_error_level)"
                + " values ('qe-s','3',1,'0','120','false','','','1','2','1')", new String[0]);
        plat.exec("insert into $[plat].quality_instance (instance_id,object_id,instance_name,db_link,condition_type) values ('qe-si','qe-s','全部','','0')", new String[0]);
        plat.exec("insert into $[plat].sys_task (task_id,task_name,class_name,search_id) values ('qe-s-task','地点','com.drariria.task.QualityEngine','qe-s')", new String[0]);
        QualityFactory.getInstance().remove("qe-s");

        QualityEngine engine = new QualityEngine();
        engine.setRunnerName("qe-s-task_s1");
        engine.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

        work = new Connection(KingleSystem.getConnection("work"));
        // Only row 2 fails the 0..120 age rule, and export_data holds its id.
        assertArrayEquals(new String[][]{{"2"}}, work.get("select export_data from quality_result where quality_id='qe-s'"));
    }

    /** A scan that fails (the instance condition names a column the table lacks) fails the run; it is not ended as done. */
    @Test
    public void failingScanFailsTheRun() throws Exception {
        plat = new Connection(KingleSystem.getConnection("plat"));
        plat.exec("delete from $[plat].quality_base where object_id='qe-e'", new String[0]);
        plat.exec("delete from $[plat].quality_instance where object_id='qe-e'", new String[0]);
        plat.exec("delete from $[plat].prg_query where object_id='qe-e1'", new String[0]);
        plat.exec("delete from $[plat].sys_task where task_id='qe-e-task'", new String[0]);
        plat.exec("insert into $[plat].quality_base (object_id,logic_name,name,tab_id,quality_type,inte,have_script) values ('qe-e','条件检查','qe_cond','qe-tab','1','false','false')", new String[0]);
        plat.exec("insert into $[plat].quality_instance (instance_id,object_id,instance_name,db_link,condition_type) values ('qe-e1','qe-e','成年','','0')", new String[0]);
        // The condition a.adult=1 names a column qe_person lacks, so the scan's SQL fails.
        plat.exec("insert into $[plat].prg_query (object_id,sql_src) values ('qe-e1','a.adult=1')", new String[0]);
        plat.exec("insert into $[plat].sys_task (task_id,task_name,class_name,search_id) values ('qe-e-task','条件','com.drariria.task.QualityEngine','qe-e')", new String[0]);
        QualityFactory.getInstance().remove("qe-e");

        QualityEngine engine = new QualityEngine();
        engine.setRunnerName("qe-e-task_s1");
        try {
            // The test passes only if service throws SQLException; returning normally reaches
            // fail.
            engine.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));
            fail("the failed scan ended the run as done");
        } catch (SQLException e) {
        }
    }

    /**
     * Runs qe-f through the task service under the name task id plus "_" plus schedule id, as a
     * scheduled run would.
     */
    @Test
    public void scheduledCheckRecordsFormatErrorsAtThePatternLevel() throws Exception {
        ((KingleTaskService) KingleSystem.getService("任务服务")).runNow("qe-f-task_qe-f-sched");

        Connection work = new Connection(KingleSystem.getConnection("work"));
        // Row 1 ('Ann') is expected first, so the pattern must match the whole value: 'Ann' holds
        // capitals and is still recorded.
        String[][] detail = work.get("select export_data,error_level from quality_result_detail where quality_id='qe-f' and col_id='2' order by export_data");
        assertEquals("1", detail[0][0]);
        // Every detail row must carry level 3, the rule's format_error_level, not the range level
        // 2.
        for (String[] d : detail)
            assertEquals(d[0], "3", d[1]);
    }

    @Test
    public void runsTheCheckAndRecordsRejectedRows() throws Exception {
        QualityEngine engine = new QualityEngine();
        engine.setRunnerName("qe-task_s1");
        engine.service(new TaskSchedule.TaskParameter(new HashMap<String, String>()));

        Connection work = new Connection(KingleSystem.getConnection("work"));
        // Only row 2 is rejected: its empty name fails the script rule (level 1) and its age 150
        // falls outside 0..120 (level 2), and the row's error_level is '2'.
        String[][] rejected = work.get("select export_data,title,error_level,error_desc from quality_result where quality_id='qe-q' and instance_id='qe-i'");
        assertEquals(1, rejected.length);
        assertEquals("2", rejected[0][0]);
        assertEquals("2", rejected[0][1]);
        assertEquals("2", rejected[0][2]);
        assertTrue(rejected[0][3], rejected[0][3].contains("姓名为空"));
        // One detail row per failing column: 2 (name) and 3 (age).
        String[][] detail = work.get("select col_id,error_level from quality_result_detail where quality_id='qe-q' and export_data='2' order by col_id");
        assertEquals(2, detail.length);
        assertEquals("2", detail[0][0]);
        assertEquals("3", detail[1][0]);
        // One summary row per dictionary level 1..3. Level 1 counts 0 error rows although the
        // script rule's reject carries level 1, and level 2 counts 1 of the 3 scanned rows.
        String[][] summary = work.get("select error_type,scan_rows,error_rows from quality_result_summary where quality_id='qe-q' order by error_type");
        assertEquals(3, summary.length);
        assertEquals("1", summary[0][0]);
        assertEquals("0", summary[0][2]);
        assertEquals("2", summary[1][0]);
        assertEquals("3", summary[1][1]);
        assertEquals("1", summary[1][2]);
    }

    /** A field without a regex pattern (an int column) is skipped; the varchar field beside it is still checked. */
    @Test
    public void patternCheckSkipsAFieldWithoutPattern() throws Exception {
        // age passes null where name passes the pattern '[A-Z]+'.
        Field age = new Field("qe-tab", "3", "age", "INT", false, "", "", null, 0, 0, 0, true, false, "", "");
        Field name = new Field("qe-tab", "2", "name", "VARCHAR", false, "", "", "[A-Z]+", 0, 0, 3, true, false, "", "大写");
        ObjectDefinition objDef = new ObjectDefinition("qe_person");
        // Field order name, age matches the DataObject values at index 0 ('Ann') and 1 ('30').
        objDef.setFields(new ArrayList<Field>(Arrays.asList(name, age)));
        HashMap<String, Field> fields = new HashMap<String, Field>();
        fields.put("qe_person.age", age);
        fields.put("qe_person.name", name);
        DataObjectHandler handler = new DataObjectHandler(objDef);
        DataObject dobj = new DataObject();
        dobj.setFieldValue(0, "Ann");
        dobj.setFieldValue(1, "30");
        handler.setParent(dobj);

        // 'Ann' fails the whole-value pattern, giving one result; age, which has no pattern, adds
        // none.
        assertEquals(1, new ValidateForPattern(fields).execute(handler).size());
    }
}
