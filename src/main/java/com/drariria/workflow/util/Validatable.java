package com.drariria.workflow.util;

import com.opensymphony.workflow.InvalidWorkflowDescriptorException;

/**
 * Validatable is an interface that classes can implement if an object has the ability to test itself
 * for workflow validity.
 */
public interface Validatable {
    //~ Methods ////////////////////////////////////////////////////////////////

    public void validate() throws InvalidWorkflowDescriptorException;
}
