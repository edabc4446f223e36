/*
 * JAXB binding of a constructor-argument element: the attributes index, type and value are bound
 * straight onto the fields by field access, and the getters and setters only read and write them.
 */
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One constructor argument of a bean: its index, type and value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "constructorArgType")
public class ConstructorArgType {

    /**
     * Optional and boxed, so an absent index stays null and is distinct from 0.
     */
    @XmlAttribute
    protected Integer index;

    @XmlAttribute
    protected String type;

    /**
     * The only required attribute of the element.
     */
    @XmlAttribute(required = true)
    protected String value;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer value) {
        this.index = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
