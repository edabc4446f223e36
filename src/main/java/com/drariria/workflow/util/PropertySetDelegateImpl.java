package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.HashMap;

/**
 * Simple implementation of a {@link PropertySetDelegate} that returns a
 * memory based PropertySet regardless of the entryId.
 */
public class PropertySetDelegateImpl implements PropertySetDelegate {
    //~ Methods ////////////////////////////////////////////////////////////////

    /**
     * Return the memory PropertySet for the given entry id.
     * @param entryId the particular Entry id to retrieve PropertySet for.
     * @return a memory based PropertySet.
     */
    public PropertySet getPropertySet(long entryId) {
        // entryId is ignored and a new empty HashMap is passed on every call, so separate calls
        // never share stored values.
        return PropertySetManager.getInstance("memory", new HashMap());
    }
}
