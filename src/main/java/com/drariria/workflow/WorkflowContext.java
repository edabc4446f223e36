package com.drariria.workflow;

import java.io.Serializable;

/**
 * <p>
 * 
 * 工作流的执行上下文
 * 
 */
public interface WorkflowContext extends Serializable {
    
    /**
     * 取得当前的调用者，可用于安全校验。
     * @return 调用者
     */
    String getCaller();

    /**
     * 设置回滚标记。
     */
    void setRollbackOnly();
}
