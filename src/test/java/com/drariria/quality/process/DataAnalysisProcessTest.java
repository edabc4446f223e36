/*
 * Runs rule XML over rows read from a work-database table. The cleansing test parses a rule set
 * and attaches a handler built from a four-field person definition. It then applies the rules row
 * by row and checks changed values and reported errors. The validation test uses a
 * CleansingProcess with no rule XML and checks the errors that come from the field definitions
 * alone. Each test reads fresh DataObjects from the same three seeded records, so changes made by
 * cleansing stay in memory.
 */
package com.drariria.quality.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.dataobject.objectdef.ObjectDefinition;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.output.RuleErrorObject;
import com.drariria.quality.rules.output.RulesOutput;
import com.drariria.quality.util.ErrorSerializer;
import com.evdedex.EasyConnection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.sql.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rule sets written in the rule schema (dataAnalysisRules) run over the rows of a table in the
 * kingle database: cleansing with its rule errors and the base validation of the field definitions.
 */
public class DataAnalysisProcessTest {

    /**
     * Opening tag of the rule document; each rule string starts with it and closes it.
     */
    private static final String NS = "<dataAnalysisRules xmlns=\"http://www.sun.com/schema/DI\">";

    private static EasyConnection work;

    @BeforeClass
    public static void start() throws Exception {
        WebAppTestSupport.startPlatform();
        work = ConnectionManager.currentManager().getConnection("work");
        work.exec("create table if not exists quality_test_person (id int primary key, name varchar(40), code varchar(20), age int)");
        // Empties the table before inserting, so reruns start from exactly the three rows. Row 1
        // has spaces around its name, row 2 has a 4-character code and age 150, and row 3 has an
        // empty name and a lowercase code.
        work.exec("delete from quality_test_person");
        work.exec("insert into quality_test_person (id,name,code,age) values (?,?,?,?)", new String[][]{
                {"1", "  Ann  ", "AB-12", "30"}, {"2", "Bob", "AB-7", "150"}, {"3", "", "cd-34", "20"}});
    }

    private static DataObjectHandler handler() {
        ObjectDefinition def = new ObjectDefinition("person");
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(new Field("t", "1", "id", "INT", true, "", "", "", 1, 1, 1, true, false, "", ""));
        fields.add(new Field("t", "2", "name", "VARCHAR", true, "", "", "", 2, 2, 2, true, false, "", ""));
        // Only code carries a pattern, two capitals, a hyphen and digits, which row 3's cd-34 does
        // not match.
        fields.add(new Field("t", "3", "code", "VARCHAR", false, "", "", "[A-Z]{2}-\\d+", 1, 1, 1, true, false, "", "大写字母-数字"));
        // Age carries 0 and 120; row 2's 150 is the only age outside them, and the validation test
        // expects row 2's single error on person.age.
        fields.add(new Field("t", "4", "age", "INT", false, "0", "120", "", 1, 2, 1, true, false, "", ""));
        def.setFields(fields);
        return new DataObjectHandler(def);
    }

    private static List<DataObject> rows() throws Exception {
        List<DataObject> rows = new ArrayList<DataObject>();
        for (String[] row : work.query("select id,name,code,age from quality_test_person order by id", new String[0])) {
            DataObject dobj = new DataObject();
            // Column k of the select goes to field position k, so position 1 is name and position
            // 2 is code, the indexes the assertions read.
            for (int k = 0; k < row.length; k++) {
                dobj.setFieldValue(k, row[k]);
            }
            rows.add(dobj);
        }
        return rows;
    }

    private static List<RuleErrorObject> flat(RulesOutput out) {
        List<RuleErrorObject> all = new ArrayList<RuleErrorObject>();
        // GetErrorList returns several lists of errors; joining them lets a test count and index
        // all errors at once.
        for (ArrayList<RuleErrorObject> errs : out.GetErrorList()) {
            all.addAll(errs);
        }
        return all;
    }

    @Test
    public void cleansesRowsAndReportsRuleErrors() throws Exception {
        // Rule 1 trims the name, rejects a name left empty and checks the code length against 5.
        // Rule 2 sets code to XX-0 when it lacks capitals before a hyphen or when id is 2.
        String xml = NS + "<cleansingRules><ruleList>"
                + "<rule><patternReplace fieldName=\"person.name\" matchPattern=\"^\\s+|\\s+$\" replace=\"\"/>"
                + "<if><condition><isnull fieldName=\"person.name\"/></condition>"
                + "<then><reject fieldName=\"person.name\" errorMessage=\"姓名为空\" errorType=\"空值错误\" errorLevel=\"2\"/></then></if>"
                + "<dataLength fieldName=\"person.code\" len=\"5\" more=\"true\"/></rule>"
                + "<rule><if><condition><or><not><matches fieldName=\"person.code\" pattern=\"[A-Z]+-.*\"/></not>"
                + "<equals fieldName=\"person.id\" value2=\"2\"/></or></condition>"
                + "<then><assign fieldName=\"person.code\" value=\"XX-0\"/></then></if></rule>"
                + "</ruleList></cleansingRules></dataAnalysisRules>";
        CleansingProcess cleanser = new DataAnalysisProcess(xml).getCleansingProcess();
        DataObjectHandler handler = handler();
        cleanser.setDataObjectHandler(handler);
        List<DataObject> rows = rows();

        // Row 1 becomes Ann after trimming, AB-12 has 5 characters and matches, and id is 1, so
        // nothing is reported and the code stays.
        assertTrue(cleanser.executeRules(rows.get(0)).GetErrorList().isEmpty());
        assertEquals("Ann", rows.get(0).getFieldValue(1));
        assertEquals("AB-12", rows.get(0).getFieldValue(2));

        // Row 2's AB-7 has 4 characters, which gives the one code error; id 2 still rewrites the
        // code, so that error does not stop rule 2.
        List<RuleErrorObject> bob = flat(cleanser.executeRules(rows.get(1)));
        assertEquals(1, bob.size());
        assertEquals("person.code", bob.get(0).getEPath());
        assertEquals("XX-0", rows.get(1).getFieldValue(2));

        // Row 3's name trims to empty and is rejected at level 2. cd-34 has 5 characters but is
        // lowercase, so rule 2 still assigns XX-0.
        RulesOutput empty = cleanser.executeRules(rows.get(2));
        List<RuleErrorObject> third = flat(empty);
        assertEquals(1, third.size());
        assertEquals("姓名为空", third.get(0).getFailReason());
        assertEquals(2, third.get(0).getErrorLevel());
        assertEquals("XX-0", rows.get(2).getFieldValue(2));
        // The serialized errors are JSON, with the reason under failReason.
        assertTrue(ErrorSerializer.serializeRuleErrors(empty.GetErrorList()).contains("\"failReason\":\"姓名为空\""));
    }

    @Test
    public void validatesFieldsByTheirDefinitions() throws Exception {
        CleansingProcess base = new CleansingProcess();
        base.setDataObjectHandler(handler());
        // Called once on the process that holds the handler, before any row is validated.
        base.validateDataObject();
        List<DataObject> rows = rows();

        assertTrue(base.executeValidRules(rows.get(0)).GetErrorList().isEmpty());
        List<RuleErrorObject> bob = flat(base.executeValidRules(rows.get(1)));
        assertEquals(1, bob.size());
        assertEquals("person.age", bob.get(0).getEPath());
        assertEquals(2, bob.get(0).getErrorLevel());
        List<RuleErrorObject> third = flat(base.executeValidRules(rows.get(2)));
        // Row 3 has both an empty name and a code that fails the pattern; the test expects two
        // errors but does not check which fields they name.
        assertEquals(2, third.size());
    }
}
