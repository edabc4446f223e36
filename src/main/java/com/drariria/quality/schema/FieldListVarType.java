package com.drariria.quality.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The fields a frequency analysis looks at: a list of field elements, each naming a field path
 * or a variable that holds one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldListVarType", propOrder = {
    "field"
})
public class FieldListVarType {

    @XmlElement(required = true)
    protected List<FieldListVarType.Field> field;

    public List<FieldListVarType.Field> getField() {
        // Creates the list on first call, so callers never get null. The returned list is the live
        // one, and changes to it change this object.
        if (field == null) {
            field = new ArrayList<FieldListVarType.Field>();
        }
        return this.field;
    }

    // An anonymous type, bound only as the field element inside fieldListVarType.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Field {

        /**
         * Holds a field path or a variable name as written; it is not resolved here.
         */
        @XmlAttribute(required = true)
        protected String fieldName;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String value) {
            this.fieldName = value;
        }
    }
}
