package com.drariria.workflow.util;

import com.drariria.workflow.Condition;
import com.opensymphony.workflow.util.AllowOwnerOnlyCondition;

/**
 * Passes when the caller owns a current step of the entry (with the argument stepId, a current
 * step of that id); the engine's AllowOwnerOnlyCondition makes this check.
 */
public class IsUserOwnerCondition extends AllowOwnerOnlyCondition implements Condition {
}
