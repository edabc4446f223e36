/*
 * Runs a set of rules against one data handler and returns their errors as nested lists; ruleList
 * is implicitly static final and null.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.output.RuleErrorObject;

import java.util.ArrayList;

public interface Rules {
    Rule ruleList = null;

    public ArrayList<ArrayList<RuleErrorObject>> executeRules(DataObjectHandler dataObjHandler);
}
