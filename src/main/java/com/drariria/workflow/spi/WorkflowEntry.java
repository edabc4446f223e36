/*
 * Describes a workflow instance by its id, initialization flag, state, caller and workflow name;
 * the int constants are the state codes, CREATED through COMPLETED numbered 0 to 4, with UNKNOWN
 * set apart as -1.
 */
package com.drariria.workflow.spi;

public interface WorkflowEntry {
    //~ Static fields/initializers /////////////////////////////////////////////

    public static final int CREATED = 0;
    public static final int ACTIVATED = 1;
    public static final int SUSPENDED = 2;
    public static final int KILLED = 3;
    public static final int COMPLETED = 4;
    public static final int UNKNOWN = -1;

    //~ Methods ////////////////////////////////////////////////////////////////

    public long getId();
    public boolean isInitialized();

    public int getState();
    public String getCaller();
    public String getWorkflowName();
}
