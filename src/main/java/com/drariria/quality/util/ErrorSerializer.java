package com.drariria.quality.util;

import com.drariria.quality.rules.output.RuleErrorObject;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Writes the rule errors of one data object as text for storage: a JSON array with one object
 * per error (ePath, ruleStepName, ruleValue, passedValue, failReason, errorLevel, sysError).
 */
public class ErrorSerializer {

    /**
     * A null outer list and null inner lists are skipped, giving "[]" when there are no errors.
     * Inner lists are flattened in order, so the grouping per rule is lost.
     */
    public static String serializeRuleErrors(ArrayList<ArrayList<RuleErrorObject>> errors) {
        JSONArray result = new JSONArray();
        if (errors != null) {
            for (ArrayList<RuleErrorObject> ruleErrors : errors) {
                if (ruleErrors == null) {
                    continue;
                }
                for (RuleErrorObject err : ruleErrors) {
                    JSONObject json = new JSONObject();
                    // With org.json, putting a null value removes the key, so an error with a null
                    // getter value lacks that key.
                    json.put("ePath", err.getEPath());
                    json.put("ruleStepName", err.getRuleStepName());
                    json.put("ruleValue", err.getRuleValue());
                    json.put("passedValue", err.getPassedValue());
                    json.put("failReason", err.getFailReason());
                    json.put("errorLevel", err.getErrorLevel());
                    json.put("sysError", err.isSysError());
                    result.put(json);
                }
            }
        }
        return result.toString();
    }
}
