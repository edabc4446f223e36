package com.drariria.workflow.spi;

/**
 * A stored workflow entry: the engine's simple entry plus the caller who started it.
 */
public class SimpleWorkflowEntry extends com.opensymphony.workflow.spi.SimpleWorkflowEntry
        implements WorkflowEntry {

    private static final long serialVersionUID = 1L;

    private String caller;

    /**
     * caller is kept as given and may be null when the store that created the entry was not bound
     * to a caller.
     */
    public SimpleWorkflowEntry(long id, String workflowName, int state, String caller) {
        super(id, workflowName, state);
        this.caller = caller;
    }

    public String getCaller() {
        return caller;
    }
}
