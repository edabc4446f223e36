package com.drariria.notifier;

import java.util.Collection;

/**
 * 消息调度接口
 */
public interface DispatcherManager {
	/**
	 * @return 当前DispatcherManager所依赖的Notifier
	 */
	public Notifier getNotifier();

	/**
	 * @return Collection<Dispatcher> 当前DispatcherManager所拥有的所有Dispatcher
	 */
	public Collection<Dispatcher> getAllDispatchers();

	/**
	 * 根据Dispatcher的名称获取Dispatcher
	 * @param name
	 * @return Dispatcher
	 * @see {@link Dispatcher#getName()}
	 */
	public Dispatcher getDispatcherByName(String name);

	/**
	 * 为DispatcherManager添加一个Dispatcher
	 * @param dispatcher
	 */
	public void addDispatcher(Dispatcher dispatcher);

	/**
	 * 启动调度者
	 */
	public void start();

	/**
	 * 关闭调度器
	 */
	public void shutdown();

	/**
	 * 
	 * 执行消息调度,当收到消息问询时调用
	 * 
	 * @param message
	 */
	public void doDispatch(NotifyMessage message) throws DispatchException;

	/**
	 * 删除指定uid的消息
	 * @param uid
	 * @param isImId
	 */
	public void clearMessagesById(String uid, boolean isImId);
	
}
