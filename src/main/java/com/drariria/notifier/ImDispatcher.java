package com.drariria.notifier;

/**
 * IM路由器接口，继承自{@link Dispatcher}<br>
 * <p>
 * 其中{@link Dispatcher}接口实现了处理调度的主要工作
 * <ul>
 * <li>e.g.{@link #start()}</li>
 * <li>e.g.{@link #shutdown()}</li>
 * <li>e.g.{@link #doDispatch(NotifyMessage)}</li>
 * </ul>
 * <p>
 * 而{@link ImDispatcher}主要提供指定的IM发送帐号设置<br/>
 * <ul>
 * <li>e.g.{@link #setSenderUid(String)}</li>
 * <li>e.g.{@link #setSenderPassword(String)}</li>
 * </ul>
 */
public interface ImDispatcher extends Dispatcher {

	/**
	 * 服务器类型 使类匹配时更快更准确
	 */
	public ServerType serverType = ServerType.im;
	
	/**
	 * 为IM路由器添加IM发送uid IM帐号或UID
	 */
	public void setSenderUid(String uid);

	/**
	 * 为IM路由器添加IM发送口令IM口令或密码
	 */
	public void setSenderPassword(String password);

	/**
	 * 设置IM通知的重发间隔时间
	 */
	public void setConfirmResendIntervalTime(int intervalTime);
	
	
	
}
