/*
 * JAXB binding of a field declaration: the XML attributes name, type and size are read into the
 * fields by field access, with plain getters and setters.
 */
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A field declaration: name, type and size.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldtype")
public class Fieldtype {

    /**
     * The only attribute the binding marks as required.
     */
    @XmlAttribute(required = true)
    protected String name;

    @XmlAttribute
    protected String type;

    /**
     * Boxed, so a missing size stays null rather than 0.
     */
    @XmlAttribute
    protected Short size;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Short getSize() {
        return size;
    }

    public void setSize(Short value) {
        this.size = value;
    }
}
