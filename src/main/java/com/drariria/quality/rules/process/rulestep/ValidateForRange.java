/*
 * Checks field values against configured minimum and maximum bounds. The constructor copies each
 * field's type, error level and bound strings from a Field map into four maps keyed by the same
 * path. execute then walks those paths, fetches every value for each path from the
 * DataObjectHandler, and compares it as an integer, float, date or string length depending on the
 * stored type. Each violation becomes a RuleErrorObject in the returned list, and an exception
 * while handling a path becomes one error object for that path without stopping the other paths.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.output.RuleErrorObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ValidateForRange implements Rule {

    /**
     * Field type name per path; its key set drives the loop in execute, and the other three maps
     * share the same keys.
     */
    HashMap<String, String> dataTypeMap;
    HashMap<String, Integer> errorLevelMap;
    /**
     * Bounds are kept as raw strings and parsed on every value, so a malformed bound only surfaces
     * at execute time.
     */
    HashMap<String, String> minValueMap;
    HashMap<String, String> maxValueMap;

    /**
     * Fails with ProcessXMLDataException if any Field cannot be read, so a half-built rule is
     * never returned.
     */
    public ValidateForRange(HashMap<String, Field> pList) throws ProcessXMLDataException {
        // Set the attributes
        this.processXMLObject(pList);
    }

    public ArrayList<RuleErrorObject> execute(DataObjectHandler dataObjHandler) {

        Set keys = dataTypeMap.keySet();
        Iterator rlListItr = keys.iterator();
        String ePath;
        String typeStr = "";
        ArrayList<RuleErrorObject> errObj = new ArrayList<RuleErrorObject>();

        int errLevel;
        while (rlListItr.hasNext()) {
            ePath = "";
            try {
                ePath = (String) rlListItr.next();
                // Unboxing a missing error level throws here; the catch below then records the
                // path as failed.
                errLevel = errorLevelMap.get(ePath);
                String maxValue = maxValueMap.get(ePath);
                String minValue = minValueMap.get(ePath);
                String value = null;

                if (ePath != null) {
                    typeStr = dataTypeMap.get(ePath);

                    List valueList = null;
                    valueList = dataObjHandler.getFieldValueList(ePath);

                    // Values are checked one by one; an exception on one value skips the rest of
                    // that path's values, but later paths still run.
                    for (int i = 0; i < valueList.size(); i++) {
                        if (valueList.get(i) != null) {
                            value = (String) valueList.get(i);
                            // Empty strings are skipped, so blank values never produce a range
                            // error.
                            if (value.equals("")) {
                                continue;
                            }

                            // The type match trims and ignores case; a type other than int, float,
                            // date or varchar gets no checks at all.
                            if (typeStr.trim().compareToIgnoreCase("int") == 0) {
                                Integer val = Integer.valueOf(value);
                                Integer max = Integer.valueOf(maxValue);
                                Integer min = Integer.valueOf(minValue);
                                // With min 1 and max 10, value 11 takes this branch, 0 the next
                                // one, 1 or 10 the third, and 5 none.
                                if (val > max) {
                                    errObj.add(new RuleErrorObject(ePath, " 值域错误", "" + val, "" + max, val + "大于最大允许值：" + max, false, errLevel));
                                } else if (val < min) {
                                    errObj.add(new RuleErrorObject(ePath, " 值域错误", "" + val, "" + min, val + "小于最小允许值：" + min, false, errLevel));
                                } else if (val <= min || val >= max) {
                                    errObj.add(new RuleErrorObject(ePath, " 值域错误", "" + val, "" + min, val + "不在值域区间" + min + "-" + max, false, errLevel));
                                }
                            } else if (typeStr.trim().compareToIgnoreCase("float") == 0) {
                                Float val = Float.valueOf(value);
                                Float max = Float.valueOf(maxValue);
                                Float min = Float.valueOf(minValue);
                                if (val > max) {
                                    errObj.add(new RuleErrorObject(ePath, " 值域错误", "" + val, "" + max, val + "大于最大允许值：" + max, false, errLevel));
                                } else if (val < min) {
                                    errObj.add(new RuleErrorObject(ePath, " 值域错误", "" + val, "" + min, val + "小于最小允许值：" + min, false, errLevel));
                                } else if (val > min && val < max) {
                                } else {
                                    // Reached when the value equals a bound, e.g. 10.0 with max
                                    // 10.0, since the branch above only passes values strictly
                                    // between the bounds.
                                    errObj.add(new RuleErrorObject(ePath, " 值域错误", "" + val, "" + min, val + "不在值域区间" + min + "-" + max, false, errLevel));
                                }
                            } else if (typeStr.trim().compareToIgnoreCase("date") == 0) {
                                // A new formatter is built for each value; values and bounds must
                                // look like 2020/01/31 or parse throws and the path is reported by
                                // the catch.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                                // For dates only, a null or blank bound means no limit on that
                                // side, which the four-way branch below relies on.
                                Date dateMin = (minValue == null) ? null : minValue.trim().isEmpty() ? null : df.parse(minValue);
                                Date dateMax = (maxValue == null) ? null : maxValue.trim().isEmpty() ? null : df.parse(maxValue);
                                Date dateVal = df.parse(value);

                                if (dateMin == null && dateMax == null) {
                                    // no rules at all
                                } else if (dateMin == null) {
                                    //only max rule
                                    if (dateVal.compareTo(dateMax) > 0) {
                                        errObj.add(new RuleErrorObject(ePath, " 值域错误", dateVal.toString(), dateMax.toString(), dateVal.toString() + "大于最大允许值:" + dateMax.toString(), false, errLevel));
                                    }
                                } else if (dateMax == null) {
                                    //only min rule
                                    if (dateVal.compareTo(dateMin) < 0) {
                                        errObj.add(new RuleErrorObject(ePath, " 值域错误", dateVal.toString(), dateMin.toString(), dateVal.toString() + "小于最小允许值:" + dateMin.toString(), false, errLevel));
                                    }
                                } else {
                                    //both min and max rules
                                    if (dateVal.compareTo(dateMin) < 0) {
                                        errObj.add(new RuleErrorObject(ePath, " 值域错误", dateVal.toString(), dateMin.toString(), dateVal.toString() + "小于最小允许值:" + dateMin.toString(), false, errLevel));
                                    } else if (dateVal.compareTo(dateMax) > 0) {
                                        errObj.add(new RuleErrorObject(ePath, " 值域错误", dateVal.toString(), dateMax.toString(), dateVal.toString() + "大于最大允许值:" + dateMax.toString(), false, errLevel));
                                    }
                                }
                            } else if (typeStr.trim().compareToIgnoreCase("varchar") == 0) {
                                // Here the bounds are lengths: with min 2 and max 5, "abcdef"
                                // (length 6) and "a" (length 1) are each reported, while "abc"
                                // passes.
                                Integer max = Integer.valueOf(maxValue);
                                Integer min = Integer.valueOf(minValue);
                                if (value != null && value.length() > max) {
                                    errObj.add(new RuleErrorObject(ePath, " 长度错误", "" + value, "" + max, value + "长度大于最大允许值:" + max, false, errLevel));
                                }
                                if (value != null && value.length() < min) {
                                    errObj.add(new RuleErrorObject(ePath, " 长度错误", "" + value, "" + min, value + "长度小于最大允许值:" + min, false, errLevel));
                                }
                            }
                        }
                    }
                }
            } catch (DataObjectHandlerException ex) {
                // Handler failures are marked with the boolean flag true and a fixed level 3,
                // unlike the per-path level used for range errors.
                errObj.add(new RuleErrorObject("EPath :: " + ePath, "  ValidateType", typeStr, "", ex.getLocalizedMessage(), true, 3));
            } catch (Exception ex) {
                // Catches parse errors, missing bounds and null lookups alike, so one bad path
                // yields one error object instead of aborting execute.
                errObj.add(new RuleErrorObject("EPath :: " + ePath, "  ValidateType", typeStr, "", ex.getLocalizedMessage(), true, 3));
            }
        }
        return errObj;
    }

    /**
     * Does nothing; results come only from execute.
     */
    public void executeRuleStep() {
    }

    /**
     * Rebuilds all four maps from scratch, so each key present in pList with a non-null name
     * appears in every map.
     */
    private void processXMLObject(HashMap<String, Field> pList) throws ProcessXMLDataException {
        this.dataTypeMap = new HashMap<String, String>();
        this.errorLevelMap = new HashMap<String, Integer>();
        this.minValueMap = new HashMap<String, String>();
        this.maxValueMap = new HashMap<String, String>();

        Set keys = pList.keySet();
        Iterator rlListItr = keys.iterator();
        String ePath;
        Field fld = null;

        while (rlListItr.hasNext()) {
            ePath = (String) rlListItr.next();
            // Null keys are skipped rather than stored.
            if (ePath != null) {
                try {
                    fld = pList.get(ePath);
                    this.dataTypeMap.put(ePath, fld.getType());
                    this.errorLevelMap.put(ePath, fld.getRangeErrLevel());
                    this.minValueMap.put(ePath, fld.getMinVal());
                    this.maxValueMap.put(ePath, fld.getMaxVal());
                } catch (Exception ex) {
                    // A null Field or a failing getter aborts the whole load, wrapping the cause.
                    throw new ProcessXMLDataException(ex);
                }
            }
        }
    }
}
