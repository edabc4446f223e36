package com.drariria.workflow;

import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.module.propertyset.PropertySet;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 *
 * <p>
 *
 * 远程分布式情况下的验证
 *
 * <p>
 * 一个验证器到启动当前步骤之后，但在参数保存等操作之前运行，
 * 当前的步骤又是和流程相关联的。这可以用来验证当前的输入
 * 参数是不是有效的。
 *
 * <p> 
 * Validator 验证器不应该在这一处开启任何结束语句例如：持久性
 * 语句流程功能，这只能放在指引条件运行时再运行，可以从
 * InvalidInputException中抛出异常。
 */
public interface ValidatorRemote extends Remote {

    /**
     * 验证流程及相关参数的合法性
     * @param transientVars  瞬时的流程参数
     *  可能包括比如：业务信息，用户信息，工作流信息和PropertySet信息。
     * @param psArgs PropertySet内部变量
     * @param ps PropertySet 对象
     * @throws InvalidInputException 当验证失败的时候
     * @throws RemoteException 如果远程调用发生错误将会抛出此异常。 
     */
    void validate(Map transientVars, Map psArgs, PropertySet ps)
        throws InvalidInputException, RemoteException;
}
