package com.drariria.workflow.util;

import com.opensymphony.workflow.WorkflowException;
import com.drariria.workflow.spi.WorkflowEntry;

/**
 * Local listener that is notified when the state of a workflow entry changes.
 *
 */
public interface WorkflowLocalListener {
    /**
     * Invoked when the state of an entry changes.
     *
     * @param entry entry instance whose state changed.
     * @throws WorkflowException
     */
    void stateChanged(WorkflowEntry entry) throws WorkflowException;
}
