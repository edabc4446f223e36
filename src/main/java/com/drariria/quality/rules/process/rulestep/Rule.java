/*
 * One validation rule: execute checks the data behind the handler and returns the errors it found,
 * possibly none.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.output.RuleErrorObject;

import java.util.ArrayList;

public interface Rule {
    public ArrayList<RuleErrorObject> execute(DataObjectHandler dataObjHandler);
}
