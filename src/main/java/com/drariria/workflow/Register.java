package com.drariria.workflow;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.workflow.spi.WorkflowEntry;

import java.util.Map;

/**
 * <p>
 * 在流程开启时，动态注册类变量处理的一个业务处理流程。
 * <p>
 *      例如：在WorkflowDescriptor描述符文件中的实现，Register  定义 "动态注册″
 * 必须实现Register 实现"注册变量",或是"registerVariable"方法
 */
public interface Register extends com.opensymphony.workflow.Register {

    /**
     * 开启流程时,动态注册类变量的处理方法
     * 
     * @param context 变量注册上下文
     * @param entry 当前工作流进入
     * @param args 流程参数
     * @param ps PropertySet 对象
     * @return 返回经过注册动态变量处理方法处理机后的值
     *          但如果返回为null不应做任何变动处理。
     * @throws WorkflowException 如果工作流发生错误将会抛出此异常。
     */
    Object registerVariable(WorkflowContext context, WorkflowEntry entry, Map args, PropertySet ps)
        throws WorkflowException;

    /**
     * The engine calls this form, which carries no property set (ps is null); the context and
     * entry it passes are the project's own (basic.BasicWorkflowContext, spi.SimpleWorkflowEntry).
     */
    default Object registerVariable(com.opensymphony.workflow.WorkflowContext context,
                                    com.opensymphony.workflow.spi.WorkflowEntry entry, Map args)
        throws WorkflowException {
        return registerVariable((WorkflowContext) context, (WorkflowEntry) entry, args, null);
    }
}
