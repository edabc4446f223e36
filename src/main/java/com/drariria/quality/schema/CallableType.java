package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * <p>Java class for callableType complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "callableType", propOrder = {
    "varList"
})
@XmlSeeAlso({
    // Registers these subclasses with JAXB so they are bound whenever this type is known to the
    // context.
    CleansingRuleType.RuleList.Rule.class,
    ProfilingRuleType.ConstrainedFrequencyAnalysis.RuleList.Rule.class
})
public class CallableType {

    // Null when the varList element is absent.
    protected VarListType varList;

    /**
     * Gets the value of the varList property.
     *
     * @return
     *     possible object is
     *     {@link VarListType }
     *
     */
    public VarListType getVarList() {
        return varList;
    }

    /**
     * Sets the value of the varList property.
     *
     * @param value
     *     allowed object is
     *     {@link VarListType }
     *
     */
    public void setVarList(VarListType value) {
        this.varList = value;
    }

}
