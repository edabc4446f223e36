package com.drariria.notifier;

import com.drariria.notifier.util.IdMap;

/**
 * 处理类路由
 * 
 * @see {@link Notifier}
 * @see {@link DispatcherManager}
 * @see {@link ImDispatcher}
 */

public interface Dispatcher{

	/**
	 * 服务器类型 使类匹配时更快更准确
	 */
	public ServerType serverType = null;
	/**
	 * Server kinds used to match dispatchers; ImDispatcher sets its constant to im.
	 */
	public static enum ServerType{
		im,
		smtp
	}
	
	/**
	 * 获取当前路由器的名称
	 * @return String
	 */
	public abstract String getName();
	
	/**
	 * 获取当前路由器携带的消息转换器{@link Formatter}
	 * @return {@link Formatter}
	 * @see {@link #setFormatter(Formatter)}
	 */
	public abstract Formatter getFormatter();
	
	/**
	 * 为路由器设置消息转换器
	 * @see {@link #getFormatter()}
	 */
	public abstract void setFormatter(Formatter formatter);
	
	
	/**
	 * 设置服务器地址
	 */
	public abstract void setServerAddress(String serverAddress);

	/**
	 * 设置服务器端口
	 */
	public abstract void setServerPort(int port);
	
	/**
	 * 启动并初始化路由器
	 */
	public abstract void start() throws NotifyException;
	
	/**
	 * 关闭路由器
	 * 
	 */
	public abstract void shutdown();
	
	/**
	 * 关闭指定的路由器
	 * 
	 * @see {@link #shutdown()}
	 * 
	 * @param server
	 *            服务器地址
	 */
	public abstract void shutdown(String server);
	
	/**
	 *  处理分发消息任务<br> 
	 *  <p><code><b>注意：</b></code>此处若发现分发失败情况将会抛出 {@link DispatchException}
	 *  
	 */
	public abstract void doDispatch(NotifyMessage message) throws DispatchException;
	
	/**
	 * 获得处理类型
	 * @return NotifyType
	 */
	public abstract NotifyType getNotifyType();
	
	/**
	 * 为当前Diapatcher 设置处理类型
	 * @param notifyType
	 * @see {@link #getNotifyType()}
	 */
	public void setNotifyType(NotifyType notifyType);
	
	/**
	 * 路由器是否可用
	 */
	public abstract boolean isUsable();
	/**
	 * 设置路由器是否可用
	 */
	public abstract void setUsable(boolean usable);
	/**
	 * 当前注册的实现库是否支持本联接
	 */
	public abstract boolean isLibrarySupportedReady();
	
	/**
	 * 设置当前dispatcher对应的集合 
	 * @param idMap
	 */
	public abstract void setIdMap(IdMap idMap);
	
	/**
	 * @return 当前用户集合
	 */
	public abstract IdMap getIdMap();
	
	/**
	 * 删除指定uid的消息
	 * @param uid
	 * @param isImId
	 */
	public abstract void clearMessagesById(String uid, boolean isImId);
	
}
