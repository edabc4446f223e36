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
 * have.
 */
public class DataLengthConditionTest {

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
        return new DataLengthCondition(xml).getConditionValue(handler);
    }

    @Test
    public void comparesTheLengthAndReportsUnknownFields() throws Exception {
        assertTrue(check("p.code", "abcde") instanceof TrueCondition);
        assertTrue(check("p.code", "abcd") instanceof FalseCondition);
        assertTrue(check("p.code", null) instanceof FalseCondition);
        assertTrue(check("p.name", "abcde") instanceof ErrorCondition);
    }
}
