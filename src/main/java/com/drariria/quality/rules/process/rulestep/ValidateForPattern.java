/*
 * Checks values of varchar fields against each field's regular expression. The constructor builds,
 * per element path, the compiled pattern, its source text, the type name, the error tip and the
 * error level. execute walks the patternMap keys, fetches each path's values from the
 * DataObjectHandler and adds one format error, carrying the tip, for each non-null value that does
 * not match the whole pattern. Fields of another type, or with a null or empty pattern, are not
 * checked.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.output.RuleErrorObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ValidateForPattern implements Rule {
    /**
     * Holds every non-null path from the field map, including fields without a regex, and its key
     * set drives the loop in execute.
     */
    HashMap<String, Pattern> patternMap;
    /**
     * Type name per path; only a type equal to "varchar" after trimming and ignoring case is
     * checked, so " VARCHAR " qualifies.
     */
    HashMap<String, String> dataTypeList;
    /**
     * Message used as failReason when a value does not match.
     */
    HashMap<String, String> errotTip;
    /**
     * Raw pattern text, possibly null; it is reported as ruleValue and decides whether a path is
     * checked at all.
     */
    HashMap<String, String> matchMap;
    HashMap<String, Integer> errorLevelMap;

    public ValidateForPattern(HashMap<String, Field> fieldMap) throws ProcessXMLDataException {
        super();
        processXMLObject(fieldMap);
    }

    @Override
    public ArrayList<RuleErrorObject> execute(DataObjectHandler dataObjHandler) {
        String ePath;
        Set keys = patternMap.keySet();
        Iterator rlListItr = keys.iterator();
        String ErrTip;
        String matchPattern;
        int errLevel;
        ArrayList<RuleErrorObject> errObj=new ArrayList<RuleErrorObject>();

        while (rlListItr.hasNext()) {
            ePath = (String) rlListItr.next();
            errLevel = errorLevelMap.get(ePath).intValue();
            ErrTip = errotTip.get(ePath);
            matchPattern = matchMap.get(ePath);

            if (ePath != null) {
                try {
                    String typeStr = dataTypeList.get(ePath);

                    // Example: type "varchar" with pattern \d{3} is checked; type "int", or a
                    // pattern that is "" or null, skips the path without any error.
                    if ((typeStr.trim().compareToIgnoreCase("varchar") == 0) && (matchPattern != null) && (!matchPattern.equals(""))) {
                        List valueList = dataObjHandler.getFieldValueList(ePath);
                        Pattern pattern = patternMap.get(ePath);
                        // Null entries are skipped, so missing values raise no format error here.
                        for (int i = 0; i < valueList.size(); i++) {
                            if (valueList.get(i) != null) {
                                Matcher matcher = pattern.matcher((String) valueList.get(i));
                                // matches() needs the whole value to fit: with pattern \d{3},
                                // "123" passes while "1234" and "12a" fail.
                                boolean matchFound = matcher.matches();
                                if (!matchFound) {
                                    errObj.add(new RuleErrorObject(ePath, "格式错误", matchPattern,(String) valueList.get(i),ErrTip,false,errLevel));
                                }
                            }
                        }
                    }
                } catch (DataObjectHandlerException e) {
                    // One system error for the path; String.valueOf turns a null message into the
                    // text "null".
                    errObj.add(new RuleErrorObject(ePath, "格式错误", matchPattern, "", String.valueOf(e.getMessage()), true, errLevel));
                }
            }
        }
        return errObj;
    }

    public void executeRuleStep(){

    }

    /**
     * Builds all the maps from each field. Any failure, such as a bad regex, makes the whole rule
     * fail to build; a field with no regex pattern is kept but not checked.
     */
    private void processXMLObject(HashMap<String, Field> pList) throws ProcessXMLDataException
    {
        String ePath;
        Set keys;
        Iterator rlListItr;
        Field fld = null;

        this.patternMap = new HashMap<String, Pattern>();
        this.errotTip = new HashMap<String, String>();
        this.matchMap = new HashMap<String, String>();
        this.errorLevelMap = new HashMap<String, Integer>();
        this.dataTypeList = new HashMap<String, String>();

        keys = pList.keySet();
        rlListItr = keys.iterator();

        while (rlListItr.hasNext()) {
            ePath = (String) rlListItr.next();
            if (ePath != null) {
                try {
                    // A null Field makes fld.getType() throw, and the outer catch turns that into
                    // ProcessXMLDataException.
                    fld = pList.get(ePath);
                    this.dataTypeList.put(ePath,fld.getType());
                    this.errotTip.put(ePath,fld.getRegexError());
                    String matchPattern = fld.getRegexPattern();
                    this.errorLevelMap.put(ePath,fld.getRegexErrLevel());
                    this.matchMap.put(ePath,fld.getRegexPattern());
                    try {
                        // A field with no regex pattern gets an empty one; execute skips it.
                        Pattern pattern = Pattern.compile(matchPattern == null ? "" : matchPattern);
                        if (pattern == null) {
                            throw new ProcessXMLDataException("String Pattern " + matchPattern + " is incorrect");
                        } else
                            this.patternMap.put(ePath,pattern);
                    } catch(PatternSyntaxException e) {
                        // Wrapped here and then wrapped again by the outer catch, so the cause
                        // chain holds two ProcessXMLDataException layers above the
                        // PatternSyntaxException.
                        throw new ProcessXMLDataException(e);
                    }
                } catch (Exception ex) {
                    // The maps may already hold entries for earlier paths, but the exception ends
                    // construction, so no partly built rule is returned.
                    throw new ProcessXMLDataException(ex);
                }
            }
        }
    }
}
