/*
 * Workflow exception with only a message, for a caller whose role does not allow the requested
 * action.
 */
package com.drariria.workflow;

import com.opensymphony.workflow.WorkflowException;

/**
 * 一个人试图数据一个绑定（定义确定的范围和权限但此时分配给这个用户的
 * 状态）引起这个异常，然后将会产生这个异常信息。
 */
public class InvalidRoleException extends WorkflowException {

    /**
     * @param message 异常信息
     */
    public InvalidRoleException(String message) {
        super(message);
    }
}
