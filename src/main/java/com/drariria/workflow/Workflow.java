package com.drariria.workflow;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * The workflow engine as the platform calls it: the engine's own interface, plus doAction with
 * the comment that the finished step keeps (Step.getComment).
 */
public interface Workflow extends com.opensymphony.workflow.Workflow {

    /**
     * Like doAction(id, actionId, inputs), and the steps this action finishes keep the comment.
     */
    void doAction(long id, int actionId, Map inputs, String comment) throws WorkflowException;
}
