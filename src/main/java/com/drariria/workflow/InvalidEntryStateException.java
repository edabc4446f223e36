/*
 * Workflow exception with only a message, for an entry whose state does not allow the requested
 * action.
 */
package com.drariria.workflow;

import com.opensymphony.workflow.WorkflowException;

/**
 * 表示工作流的声明不是有效的状态，例如，在处理过程中
 * 试图完成一个状态。
 */
public class InvalidEntryStateException extends WorkflowException {

    /**
     * @param message 异常信息
     */
    public InvalidEntryStateException(String message) {
        super(message);
    }
}
