package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.workflow.Condition;
import com.drariria.workflow.WorkflowContext;

import java.util.Map;

/**
 * OSUserGroupCondition is a group membership condition that currently
 * always passes.
 */
 public class OSUserGroupCondition implements Condition {
    /**
     * Always returns true. The context is read but never affects the result.
     */
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");

		return true;
    }
}
