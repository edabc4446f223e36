/*
 * Holds one parameter as three strings, its name, type and value, which JAXB reads and writes
 * directly through the fields as child elements of a root parameter element; the getters and
 * setters are plain accessors for Java callers.
 */
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the child order as name, type, value; changing it changes the order in which
 * marshalling writes them out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "parameterName",
    "parameterType",
    "parameterValue"
})
@XmlRootElement(name = "parameter")
public class Parameter {

    @XmlElement(name = "parameter-name", required = true)
    protected String parameterName;
    @XmlElement(name = "parameter-type", required = true)
    protected String parameterType;
    @XmlElement(name = "parameter-value", required = true)
    protected String parameterValue;

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String value) {
        this.parameterName = value;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String value) {
        this.parameterType = value;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String value) {
        this.parameterValue = value;
    }

}
