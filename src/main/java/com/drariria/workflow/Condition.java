package com.drariria.workflow;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * <p>
 * 
 * Condition 是一个指引条件类。
 * 
 * <p>
 *那么储存到它本身作为条件会引起结束流程状态的业务逻辑或
 * 是一个带有执行条件业务逻辑的指引类
 * 	
 */
public interface Condition extends com.opensymphony.workflow.Condition {

    /**
     * <p>
     * 本地执行的指引条件，远程分布式的方式请看 ConditionRemote。
     *
     *       其他业务逻辑类请参见：
     *
     *          1. FunctionProvider 本地逻辑功能处理器
     *          2. FunctionProviderRemote 远程逻辑功能处理器
     *          3. Validator 本地逻辑功能验证器
     *          4. ValidatorRemote 远程逻辑功能验证器
     *          5. Register, RegisterRemote 动态变量注册
     * <p>
     *判断当前根据参数判断这个流程是否满足条件。
     * @param transientVars  瞬时的流程参数
     *               可能包括比如：业务信息，用户信息，工作流信息和PropertySet信息。
     * @param psArgs 保存的流程参数
     * @param ps Propertyset 对象
     * @return true 通过当前条件   false没有通过当前指定的条件。
     * @exception WorkflowException 如果工作流发生错误将会抛出此异常。
     */
    boolean passesCondition(Map transientVars, Map psArgs, PropertySet ps)
        throws WorkflowException;
}
