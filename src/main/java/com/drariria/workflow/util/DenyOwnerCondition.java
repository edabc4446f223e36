/*
 * Passes exactly when IsUserOwnerCondition fails for the same transientVars, args and property
 * set, using a fresh instance on each call and letting its StoreException propagate.
 */
package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.workflow.Condition;
import com.opensymphony.workflow.StoreException;

import java.util.Map;

// 不是拥有者Condition
public class DenyOwnerCondition implements Condition {

    public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps) throws StoreException {
        IsUserOwnerCondition isOwnerCondition = new IsUserOwnerCondition();

        return (!isOwnerCondition.passesCondition(transientVars, args, ps));
    }
}
