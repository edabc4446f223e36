package com.drariria.workflow.basic;

import com.drariria.workflow.Workflow;
import com.drariria.workflow.config.DefaultConfiguration;
import com.drariria.workflow.spi.jdbc.JDBCWorkflowStore;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The engine's basic workflow for one caller, on the platform's configuration
 * (DefaultConfiguration.INSTANCE unless another is set): its store records the caller of the
 * entries it creates and the comment of the steps an action finishes, and the functions find the
 * configuration in their transient variables ("configuration"), as the notify functions expect.
 */
public class BasicWorkflow extends com.opensymphony.workflow.basic.BasicWorkflow implements Workflow {

    /** Comment of the action running in doAction(id, actionId, inputs, comment), else null. */
    private String comment;

    public BasicWorkflow(String caller) {
        super(caller);
        // Replaces the engine's context with the project's, so functions see a com.drariria
        // WorkflowContext.
        this.context = new BasicWorkflowContext(caller);
        setConfiguration(DefaultConfiguration.INSTANCE);
    }

    public void doAction(long id, int actionId, Map inputs, String comment) throws WorkflowException {
        // getPersistence reads this field while the action runs. The finally block clears it so it
        // never reaches later calls, even after an exception.
        this.comment = comment;
        try {
            doAction(id, actionId, inputs);
        } finally {
            this.comment = null;
        }
    }

    protected WorkflowStore getPersistence() throws StoreException {
        WorkflowStore store = super.getPersistence();
        if (store instanceof JDBCWorkflowStore) {
            // A JDBC store is bound to the caller and the current comment on every call. Any other
            // store is returned as it is.
            return ((JDBCWorkflowStore) store).bind(context.getCaller(), comment);
        }
        return store;
    }

    protected void populateTransientMap(WorkflowEntry entry, Map transientVars, List registers, Integer actionId,
                                        Collection currentSteps) throws WorkflowException {
        // This is put before the engine fills the map, so an engine entry of the same name would
        // replace it.
        transientVars.put("configuration", getConfiguration());
        super.populateTransientMap(entry, transientVars, registers, actionId, currentSteps);
    }
}
