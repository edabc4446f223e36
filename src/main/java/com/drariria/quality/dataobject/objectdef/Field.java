package com.drariria.quality.dataobject.objectdef;

/**
 * The definition of one field of a checked object: where it comes from (table and column ids),
 * its name and type (int, float, date or varchar), and the checks of the base validation with
 * their error levels: required, range (min/max, lengths for varchar) and regex.
 */
public class Field {

    private final String tabId;
    private final String colId;
    private final String name;
    private final String type;
    private final boolean required;
    /**
     * Bounds are kept as text; CleansingProcess treats null or blank as no bound, and a field with
     * neither bound gets no range check.
     */
    private final String minVal;
    private final String maxVal;
    /**
     * Null or blank means the field gets no pattern check in the base validation.
     */
    private final String regexPattern;
    /**
     * Each check reports at its own level, so one field can report its null, range and regex
     * failures at different levels.
     */
    private final int notNullErrLevel;
    private final int rangeErrLevel;
    private final int regexErrLevel;
    private final boolean updateable;
    private final boolean keyType;
    private final String codeModule;
    private final String regexError;

    /**
     * Many parameters are adjacent Strings or ints, so swapping two, such as minVal and maxVal,
     * still compiles; keep the call sites in this order.
     */
    public Field(String tabId, String colId, String name, String type, boolean required, String minVal,
                 String maxVal, String regexPattern, int notNullErrLevel, int rangeErrLevel, int regexErrLevel,
                 boolean updateable, boolean keyType, String codeModule, String regexError) {
        this.tabId = tabId;
        this.colId = colId;
        this.name = name;
        this.type = type;
        this.required = required;
        this.minVal = minVal;
        this.maxVal = maxVal;
        this.regexPattern = regexPattern;
        this.notNullErrLevel = notNullErrLevel;
        this.rangeErrLevel = rangeErrLevel;
        this.regexErrLevel = regexErrLevel;
        this.updateable = updateable;
        this.keyType = keyType;
        this.codeModule = codeModule;
        this.regexError = regexError;
    }

    public String getTabId() {
        return tabId;
    }

    public String getColId() {
        return colId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public String getMinVal() {
        return minVal;
    }

    public String getMaxVal() {
        return maxVal;
    }

    public String getRegexPattern() {
        return regexPattern;
    }

    /**
     * The tip reported when a value does not match the regex.
     */
    public String getRegexError() {
        return regexError;
    }

    public int getNotNullErrLevel() {
        return notNullErrLevel;
    }

    public int getRangeErrLevel() {
        return rangeErrLevel;
    }

    public int getRegexErrLevel() {
        return regexErrLevel;
    }

    public boolean isUpdateable() {
        return updateable;
    }

    public boolean isKeyType() {
        return keyType;
    }

    public String getCodeModule() {
        return codeModule;
    }
}
