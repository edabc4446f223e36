/*
 * Binds a list of variable declarations. Each var element becomes one VarType entry in document
 * order, and getVar creates the list lazily and returns it live for callers to fill.
 */
package com.drariria.quality.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "varListType", propOrder = {
        "var"
})
public class VarListType {

    @XmlElement(required = true)
    protected List<VarType> var;

    public List<VarType> getVar() {
        if (var == null) {
            var = new ArrayList<VarType>();
        }
        return this.var;
    }

}
