package com.drariria.workflow;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 *
 * <p>
 *
 * FunctionProvider 功能事件处理
 *
 * <p>
 *   一个让开发人员在工作流实例之间共享对数据处理的方法。
 * 例如，有一个工作流的活动为“更新实体”比较适合使用它，因为
 * 这个类是单向的（没有结果方法），可以用来更新任何实体。
 * 
 *     
 * FunctionProvider 不要在中间结束任何工作流执行（这将是指
 * 引条件的部分）。
 *    
 */
public interface FunctionProvider extends com.opensymphony.workflow.FunctionProvider {
    
    /**
     * Executes this function.
     * @param transientVars of transient arguments
     * @param args of consistent arguments
     * @param ps to retrieve previously stored properties
     * @exception WorkflowException
     */
    void execute(Map transientVars, Map args, PropertySet ps)
        throws WorkflowException;
}
