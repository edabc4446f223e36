/*
 * Carries one column's validation rule: numeric bounds, date bounds, a not-null flag, a regex
 * pattern and a tip text, plus a separate error level for each of the not-null, range and regex
 * checks. All values are strings, stored exactly as passed in.
 */
package com.drariria.workbench.quality;

/**
 * <strong> 质量检查规则bean类</strong>
 * 
 */
public class QualityRule {
  private String colId = null;
  private String minVal = null;
  private String maxVal = null;
  private String minDate = null;
  private String maxDate = null;
  /**
   * The "false" default lasts only until the constructor runs, because the constructor overwrites
   * it even with null.
   */
  private String isNotNull = "false";
  private String regexPattern = null;
  private String noteTip = null;

  /**
   * The three error levels have getters but no setters, so they are fixed at construction, unlike
   * the other fields.
   */
  private String notNullErrorLevel = null;
  private String rangeErrorLevel = null;
  private String regexErrorLevel = null;

  public String getNotNullErrorLevel() {
    return notNullErrorLevel;
  }

  public String getRangeErrorLevel() {
    return rangeErrorLevel;
  }

  public String getRegexErrorLevel() {
    return regexErrorLevel;
  }

  /**
   * The is_null column value is stored as isNotNull unchanged; no inversion is applied.
   */
  public QualityRule(String colId, String minV, String maxV, String minD,
      String maxD, String isNotNull, String regexPattern, String noteTip,
      String notNullErrorLevel, String rangeErrorLevel, String regexErrorLevel) {
    // Every argument is stored unchanged. The bounds are not parsed or compared here, so something
    // like minVal "10" with maxVal "5" is accepted.
    try {
      this.colId = colId;
      this.minVal = minV;
      this.maxVal = maxV;
      this.colId = colId;
      this.minDate = minD;
      this.maxDate = maxD;
      this.isNotNull = isNotNull;
      this.regexPattern = regexPattern;
      this.noteTip = noteTip;

      this.notNullErrorLevel = notNullErrorLevel;
      this.rangeErrorLevel = rangeErrorLevel;
      this.regexErrorLevel = regexErrorLevel;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getColId() {
    return this.colId;
  }

  /**
   * The setters let a caller change the bounds, flag, pattern and tip after construction. Objects
   * shared through a cache would see those changes.
   */
  public void setColId(String colId) {
    this.colId = colId;
  }

  public String getMinVal() {
    return this.minVal;
  }

  public void setMinVal(String minVal) {
    this.minVal = minVal;
  }

  public String getMaxVal() {
    return this.maxVal;
  }

  public void setMaxVal(String maxVal) {
    this.maxVal = maxVal;
  }

  public String getMinDate() {
    return this.minDate;
  }

  public void setMinDate(String minDate) {
    this.minDate = minDate;
  }

  public String getMaxDate() {
    return this.maxDate;
  }

  public void setMaxDate(String maxDate) {
    this.maxDate = maxDate;
  }

  public String getIsNotNull() {
    return this.isNotNull;
  }

  public void setIsNotNull(String isNotNull) {
    this.isNotNull = isNotNull;
  }

  public String getRegexPattern() {
    return this.regexPattern;
  }

  public void setRegexPattern(String regexPattern) {
    this.regexPattern = regexPattern;
  }

  public String getNoteTip() {
    return this.noteTip;
  }

  public void setNoteTip(String noteTip) {
    this.noteTip = noteTip;
  }
}
