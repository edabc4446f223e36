/*
 * Root element datareader describing a Java call: a required parameters child plus class, jar and
 * method attributes, and an optional timeout, all bound by field.
 */
package com.drariria.quality.schema;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "parameters" })
@XmlRootElement(name = "datareader")
public class Datareader {

    @XmlElement(required = true)
    protected Parameters parameters;

    // The three name and path attributes are required in the schema, but they unmarshal to null
    // when absent unless a schema is attached.
    @XmlAttribute(required = true)
    protected String className;

    @XmlAttribute(required = true)
    protected String jarFilePath;

    @XmlAttribute(required = true)
    protected String methodName;

    // Typed positiveInteger in the schema and held as BigInteger. It is null when omitted, for
    // example, and timeout="5" becomes 5.
    @XmlAttribute
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger timeout;

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters value) {
        this.parameters = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String value) {
        this.className = value;
    }

    public String getJarFilePath() {
        return jarFilePath;
    }

    public void setJarFilePath(String value) {
        this.jarFilePath = value;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String value) {
        this.methodName = value;
    }

    public BigInteger getTimeout() {
        return timeout;
    }

    public void setTimeout(BigInteger value) {
        this.timeout = value;
    }

}
