/*
 * Named complex type that wraps one required fieldList element, whose attributes are held by
 * FieldListType.
 */
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dbFieldBlockCallerType", propOrder = { "fieldList" })
public class DbFieldBlockCallerType {

    @XmlElement(required = true)
    protected FieldListType fieldList;

    public FieldListType getFieldList() {
        return fieldList;
    }

    public void setFieldList(FieldListType value) {
        this.fieldList = value;
    }

}
