/*
 * Root element dataAnalysisRules for the whole rules document: an optional cleansingRules section
 * followed by an optional profilingRules section, bound by field.
 */
package com.drariria.quality.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cleansingRules", "profilingRules" })
@XmlRootElement(name = "dataAnalysisRules")
public class DataAnalysisRules {

    // Either section is null when its element is absent, so callers must check both before use.
    protected CleansingRuleType cleansingRules;
    protected ProfilingRuleType profilingRules;

    public CleansingRuleType getCleansingRules() {
        return cleansingRules;
    }

    public void setCleansingRules(CleansingRuleType value) {
        this.cleansingRules = value;
    }

    public ProfilingRuleType getProfilingRules() {
        return profilingRules;
    }

    public void setProfilingRules(ProfilingRuleType value) {
        this.profilingRules = value;
    }

}
