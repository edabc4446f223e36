package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Threshold with a required integer value and a required more flag.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "threshold")
public class Threshold {

    /**
     * Primitive int, so a missing attribute read without validation stays 0.
     */
    @XmlAttribute(required = true)
    protected int value;
    /**
     * Primitive boolean; false cannot be told apart from an absent attribute.
     */
    @XmlAttribute(required = true)
    protected boolean more;

    /**
     * Gets the value of the value property.
     *
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Gets the value of the more property.
     *
     */
    public boolean isMore() {
        return more;
    }

    /**
     * Sets the value of the more property.
     *
     */
    public void setMore(boolean value) {
        this.more = value;
    }

}
