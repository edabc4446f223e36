/*
 * Holds one failure found by a validation rule: element path, rule step name, expected rule value,
 * offending value, reason, error level and whether the failure came from a system error rather
 * than a value.
 */
package com.drariria.quality.rules.output;

/**
 * low level error validation
 */
public class RuleErrorObject {
    private String ruleStepName;
    /**
     * The pattern validator stores the regex text here; the null validator stores the element
     * path, or "" when no value list was found.
     */
    private String ruleValue;   //activeMatchpattern
    /**
     * The offending value, or "" when there is no single value to show.
     */
    private String passedValue; //passedvalue
    private String failReason;
    private String ePath;
    /**
     * Set only by the constructor, as there is no setter; validators copy it from the field
     * configuration.
     */
    private int errorLevel;
    /**
     * True when the entry records an exception thrown while reading data, not a value that broke
     * the rule.
     */
    private boolean sysError;

    /**
     * The order is ePath, step name, rule value, passed value, reason, sysError, level, which
     * differs from the field order, so check the string positions at each call site.
     */
    public RuleErrorObject(String ePath, String ruleStepName, String ruleValue, String passedValue, String failReason,
                           boolean sysError,int errorLevel) {
        super();
        this.ruleStepName = ruleStepName;
        this.ruleValue = ruleValue;
        this.passedValue = passedValue;
        this.sysError = sysError;
        this.ePath = ePath;
        this.failReason = failReason;
        this.errorLevel = errorLevel;
    }

    public String getEPath(){
        return ePath;
    }
    public String getRuleStepName() {
        return ruleStepName;
    }
    public String getRuleValue() {
        return ruleValue;
    }
    public String getPassedValue() {
        return passedValue;
    }
    public String getFailReason(){
        return failReason;
    }
    public boolean isSysError(){
        return sysError;
    }

    public void setRuleStepName(String ruleStepName) {
        this.ruleStepName = ruleStepName;
    }
    public void setRuleValue(String ruleValue) {
        this.ruleValue = ruleValue;
    }
    public void setPassedValue(String passedValue) {
        this.passedValue = passedValue;
    }
    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
    public void setEPath(String path) {
        this.ePath = path;
    }
    public void setSysError(boolean sysError) {
        this.sysError = sysError;
    }
    public int getErrorLevel(){return this.errorLevel;}
}
