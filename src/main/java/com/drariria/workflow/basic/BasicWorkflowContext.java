package com.drariria.workflow.basic;

import com.drariria.workflow.WorkflowContext;

/**
 * The engine's basic context, seen by the project's functions and conditions as their own
 * WorkflowContext (transientVars "context").
 */
public class BasicWorkflowContext extends com.opensymphony.workflow.basic.BasicWorkflowContext
        implements WorkflowContext {

    /**
     * A fixed serialVersionUID keeps serialized contexts readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public BasicWorkflowContext(String caller) {
        super(caller);
    }
}
