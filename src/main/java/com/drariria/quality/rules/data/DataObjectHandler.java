/*
 * Resolves a field path "object.field" to the position of that field in the ObjectDefinition, then
 * reads or writes that position of the current DataObject. Every accessor goes through indexOf for
 * the lookup. setParent must be called before getFieldValue, getFieldValueList or setFieldValue,
 * or they throw. getFieldObject needs only the definition, so it works with no data object set.
 */
package com.drariria.quality.rules.data;

import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.dataobject.objectdef.ObjectDefinition;
import com.drariria.quality.rules.exception.DataObjectHandlerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the fields of the current data object by field path "object.field", where
 * object is the name of the ObjectDefinition and field the name of one of its fields.
 */
public class DataObjectHandler {

    private final ObjectDefinition objDef;
    /**
     * The current data object, null until setParent is called; a later call replaces it.
     */
    private DataObject parent;

    public DataObjectHandler(ObjectDefinition objDef) {
        this.objDef = objDef;
    }

    public ObjectDefinition getObjectDefinition() {
        return objDef;
    }

    /**
     * Makes the given data object the current one.
     */
    public void setParent(DataObject dataObject) {
        this.parent = dataObject;
    }

    public DataObject getParent() {
        return parent;
    }

    public Field getFieldObject(String ePath) throws DataObjectHandlerException {
        return objDef.getFields().get(indexOf(ePath));
    }

    public String getFieldValue(String ePath) throws DataObjectHandlerException {
        // The path is checked before the parent, so an unknown path is reported even when no data
        // object is set.
        int index = indexOf(ePath);
        if (parent == null) {
            throw new DataObjectHandlerException("No data object to read " + ePath + " from");
        }
        return parent.getFieldValue(index);
    }

    /**
     * The values at the path; a flat object has one.
     */
    public List<String> getFieldValueList(String ePath) throws DataObjectHandlerException {
        // Always a one-element list; it holds null when the field value is null.
        List<String> values = new ArrayList<String>();
        values.add(getFieldValue(ePath));
        return values;
    }

    public void setFieldValue(String ePath, String value) throws DataObjectHandlerException {
        int index = indexOf(ePath);
        if (parent == null) {
            throw new DataObjectHandlerException("No data object to write " + ePath + " to");
        }
        parent.setFieldValue(index, value);
    }

    /**
     * With a definition named "order", the path "order.Amount" matches a field named "amount": the
     * object part is compared exactly and the field part ignoring case. A null path, a path
     * without a dot or with a leading dot, or another object's name all reach the exception. Among
     * duplicate field names the first match wins.
     */
    private int indexOf(String ePath) throws DataObjectHandlerException {
        if (ePath != null) {
            int dot = ePath.indexOf('.');
            if (dot > 0 && ePath.substring(0, dot).equals(objDef.getName())) {
                String name = ePath.substring(dot + 1);
                List<Field> fields = objDef.getFields();
                for (int i = 0; i < fields.size(); i++) {
                    if (fields.get(i).getName().equalsIgnoreCase(name)) {
                        return i;
                    }
                }
            }
        }
        throw new DataObjectHandlerException("Unknown field " + ePath + " of " + objDef.getName());
    }
}
