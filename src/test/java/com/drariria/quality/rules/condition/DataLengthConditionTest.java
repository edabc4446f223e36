/*
 * Builds a one-record DataObjectHandler over an object definition named p, with fields of a chosen
 * type, and runs conditions against it. The length condition is checked with limit 5 and more set
 * to true, on values at and under the limit, on null, and on a field the definition lacks. The
 * larger-than and smaller-than conditions take their bound from the record's own limit field, with
 * int fields and with date fields.
 */
package com.drariria.quality.rules.condition;

import static org.junit.Assert.assertTrue;

import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.dataobject.objectdef.ObjectDefinition;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.schema.IfStepType;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The length condition at its limit, on a missing value and on a field path the object does not
 * have; the larger-than and smaller-than conditions comparing with another field of each record, for
 * numbers and for dates.
 */
public class DataLengthConditionTest {

    /**
     * Builds definition p with one VARCHAR field, code, puts the value in slot 0, and runs a
     * length condition of 5 with more set on the given field path.
     */
    private static ConditionValue check(String fieldName, String value) throws Exception {
        ObjectDefinition def = new ObjectDefinition("p");
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(new Field("t", "1", "code", "VARCHAR", false, "", "", "", 1, 1, 1, true, false, "", ""));
        def.setFields(fields);
        DataObjectHandler handler = new DataObjectHandler(def);
        DataObject dobj = new DataObject();
        dobj.setFieldValue(0, value);
        handler.setParent(dobj);
        IfStepType.Condition.DataLength xml = new IfStepType.Condition.DataLength();
        xml.setFieldName(fieldName);
        xml.setLen((short) 5);
        xml.setMore(true);
        // Traced: "abcde" is 5 long and gives TrueCondition, so a length equal to the limit
        // passes; "abcd" and null give FalseCondition; the path p.name, which the definition
        // lacks, gives ErrorCondition.
        return new DataLengthCondition(xml).getConditionValue(handler);
    }

    @Test
    public void comparesTheLengthAndReportsUnknownFields() throws Exception {
        assertTrue(check("p.code", "abcde") instanceof TrueCondition);
        assertTrue(check("p.code", "abcd") instanceof FalseCondition);
        assertTrue(check("p.code", null) instanceof FalseCondition);
        assertTrue(check("p.name", "abcde") instanceof ErrorCondition);
    }

    private static DataObjectHandler record(String qty, String limit) {
        return record("int", qty, limit);
    }

    /**
     * qty sits in slot 0 and limit in slot 1, both of the given type, in one record.
     */
    private static DataObjectHandler record(String type, String qty, String limit) {
        ObjectDefinition def = new ObjectDefinition("p");
        ArrayList<Field> fields = new ArrayList<Field>();
        fields.add(new Field("t", "1", "qty", type, false, "", "", "", 1, 1, 1, true, false, "", ""));
        fields.add(new Field("t", "2", "limit", type, false, "", "", "", 1, 1, 1, true, false, "", ""));
        def.setFields(fields);
        DataObjectHandler handler = new DataObjectHandler(def);
        DataObject dobj = new DataObject();
        dobj.setFieldValue(0, qty);
        dobj.setFieldValue(1, limit);
        handler.setParent(dobj);
        return handler;
    }

    @Test
    public void eachRecordIsComparedWithItsOwnField() throws Exception {
        LargerThanCondition lt = larger();
        // True marks a value below the record's limit.
        assertTrue(lt.getConditionValue(record("5", "3")) instanceof FalseCondition);
        assertTrue(lt.getConditionValue(record("5", "9")) instanceof TrueCondition);

        SmallerThanCondition st = smaller();
        // True marks a value above the record's limit.
        assertTrue(st.getConditionValue(record("5", "9")) instanceof FalseCondition);
        assertTrue(st.getConditionValue(record("5", "3")) instanceof TrueCondition);
    }

    @Test
    public void datesCompareTheWayNumbersDo() throws Exception {
        LargerThanCondition lt = larger();
        // The date pairs mirror the numbers: 2024/03/05 against 2024/03/01 behaves like 5 against
        // 3.
        assertTrue(lt.getConditionValue(record("date", "2024/03/05", "2024/03/01")) instanceof FalseCondition);
        assertTrue(lt.getConditionValue(record("date", "2024/03/01", "2024/03/05")) instanceof TrueCondition);

        SmallerThanCondition st = smaller();
        assertTrue(st.getConditionValue(record("date", "2024/03/01", "2024/03/05")) instanceof FalseCondition);
        assertTrue(st.getConditionValue(record("date", "2024/03/05", "2024/03/01")) instanceof TrueCondition);
    }

    /** The larger-than condition on field qty with the record's own limit field as its bound. */
    private static LargerThanCondition larger() throws Exception {
        IfStepType.Condition.LargerThan larger = new IfStepType.Condition.LargerThan();
        larger.setFieldName("p.qty");
        // setValue2 is given a field path, not a literal, so the bound is read from each record's
        // own limit field.
        larger.setValue2("p.limit");
        return new LargerThanCondition(larger);
    }

    /** The smaller-than condition on field qty with the record's own limit field as its bound. */
    private static SmallerThanCondition smaller() throws Exception {
        IfStepType.Condition.SmallerThan smaller = new IfStepType.Condition.SmallerThan();
        smaller.setFieldName("p.qty");
        smaller.setValue2("p.limit");
        return new SmallerThanCondition(smaller);
    }
}
