package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;

/**
 * Delegate for retrieving a PropertySet for a particular workflow instance.
 */
public interface PropertySetDelegate {
    //~ Methods ////////////////////////////////////////////////////////////////

    /**
     * Get a PropertySet for the given entry id.
     *
     * @param entryId particular Entry id for which to retrieve PropertySet.
     *
     * @return PropertySet to be used for a particular Entry.
     */
    PropertySet getPropertySet(final long entryId);
}
