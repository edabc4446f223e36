package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * <p>Java class for argBlockCallerType complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "argBlockCallerType", propOrder = {
    "argList"
})
public class ArgBlockCallerType {

    // Null when the argList element is absent from the XML.
    protected ArgListType argList;

    /**
     * Gets the value of the argList property.
     *
     * @return
     *     possible object is
     *     {@link ArgListType }
     *
     */
    public ArgListType getArgList() {
        return argList;
    }

    /**
     * Sets the value of the argList property.
     *
     * @param value
     *     allowed object is
     *     {@link ArgListType }
     *
     */
    public void setArgList(ArgListType value) {
        this.argList = value;
    }

}
