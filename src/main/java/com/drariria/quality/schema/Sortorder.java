package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Sort order for an analysis: the field to sort by, and an optional direction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sortorder")
public class Sortorder {

    @XmlAttribute(required = true)
    protected String fieldName;
    /**
     * Nullable Boolean: null when the attribute is absent, which callers must handle apart from
     * true and false.
     */
    @XmlAttribute
    protected Boolean increasing;

    /**
     * Gets the value of the fieldName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the increasing property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isIncreasing() {
        return increasing;
    }

    /**
     * Sets the value of the increasing property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setIncreasing(Boolean value) {
        this.increasing = value;
    }

}
