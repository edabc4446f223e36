/*
 * Base for rule steps with two execute overloads as defaults: the DBHandler one does nothing and
 * the DataObjectHandler one returns null, so subclasses override the one they use.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.rules.data.DBHandler;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.ProfilerRuleException;
import com.drariria.quality.rules.output.RuleErrorObject;

public abstract class RuleStep  {
    public RuleStep(){
        super();
    }
    public void execute(DBHandler dataObjHandler) throws ProfilerRuleException {

    }
    public RuleErrorObject execute(DataObjectHandler dataObjHandler){
        return null;
    }

}
