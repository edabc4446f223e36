package com.drariria.workflow;

import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 *
 * <p>
 *
 * Validator 验证类接口
 *
 * <p>
 * 一个验证器到启动当前步骤之后，但在参数关联之前运行，
 * 当前的步骤又是和流程相关联的。这可以用来验证当前的输入
 * 参数是不是有效的。
 *
 * <p> 
 * Validator 验证器不应该开启任何结束语句例如：持久性语句流程功能，
 * 这只能是指引条件运行时的部分策略,可以从InvalidInputException中抛出
 * 异常。
 */
public interface Validator extends com.opensymphony.workflow.Validator {

    /**
     * 验证流程及相关参数的合法性
     * @param transientVars  瞬时的流程参数
     *  可能包括比如：业务信息，用户信息，工作流信息和PropertySet信息。
     * @param psArgs PropertySet内部变量
     * @param ps PropertySet 对象
     * @throws InvalidInputException 当验证失败的时候
     * @throws WorkflowException 如果工作流发生错误将会抛出此异常。 
     */
    void validate(Map transientVars, Map psArgs, PropertySet ps)
        throws InvalidInputException, WorkflowException;
}
