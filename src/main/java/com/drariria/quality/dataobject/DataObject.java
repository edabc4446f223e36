package com.drariria.quality.dataobject;

import java.util.ArrayList;

/**
 * One record under check: its field values by position, in the order of the fields of its
 * ObjectDefinition.
 */
public class DataObject {

    private final ArrayList<String> values = new ArrayList<String>();

    public DataObject() {
    }

    /**
     * Sets the value at a position; positions past the end are filled with null first.
     */
    public void setFieldValue(int index, String value) {
        // Pads with null so any non-negative index can be set; a negative index skips the loop and
        // makes set throw.
        while (values.size() <= index) {
            values.add(null);
        }
        values.set(index, value);
    }

    /**
     * Null for a position never set.
     */
    public String getFieldValue(int index) {
        // A negative index is not caught here and makes get throw.
        return index < values.size() ? values.get(index) : null;
    }
}
