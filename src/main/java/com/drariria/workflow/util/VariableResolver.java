package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * Resolves variables contained in a string.
 */
public interface VariableResolver {
    //~ Methods ////////////////////////////////////////////////////////////////

    Object translateVariables(String str, Map context, PropertySet ps);
}
