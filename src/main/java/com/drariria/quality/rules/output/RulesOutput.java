/*
 * Pairs one DataObject with the errors found in it, in the same nested list shape that
 * Rules.executeRules returns; the list is kept as passed, not copied.
 */
package com.drariria.quality.rules.output;

import com.drariria.quality.dataobject.DataObject;

import java.util.ArrayList;

public class RulesOutput  {
    private ArrayList<ArrayList<RuleErrorObject>> ruleErrList;
    private DataObject dataObject;

    public RulesOutput(ArrayList<ArrayList<RuleErrorObject>> errList, DataObject dataObj){
        this.ruleErrList=errList;
        this.dataObject=dataObj;
    }
    public ArrayList<ArrayList<RuleErrorObject>> GetErrorList() {
        return this.ruleErrList;
    }
    public DataObject GetDataObject() {
        return this.dataObject;
    }
}
