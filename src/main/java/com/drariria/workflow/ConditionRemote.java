package com.drariria.workflow;

import com.opensymphony.module.propertyset.PropertySet;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 *
 * 远程分布式情况下的指引条件处理句柄，用于比较复杂并且需要
 * 跨事务的指引条件处理
 *
 */
public interface ConditionRemote extends Remote {
    
   /**
    * 判断当前根据参数判断这个流程是否满足条件。
    * @param transientVars  瞬时的流程参数
    *               可能包括比如：业务信息，用户信息，工作流信息和PropertySet信息。
    * @param psArgs 保存的流程参数
    * @param ps Propertyset 对象
    * @return true 通过当前条件   false没有通过当前指定的条件。
    * @exception RemoteException 如果远程调用发生错误将会抛出此异常。
    */
    boolean passesCondition(Map transientVars, Map psArgs, PropertySet ps)
        throws RemoteException;
}
