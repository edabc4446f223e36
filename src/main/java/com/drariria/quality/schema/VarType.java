/*
 * Holds one named variable and its default value, both read from required XML attributes. The
 * attribute named default maps to the field _default because default is a Java keyword.
 */
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "varType")
public class VarType {

    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute(name = "default", required = true)
    protected String _default;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDefault() {
        return _default;
    }

    public void setDefault(String value) {
        this._default = value;
    }

}
