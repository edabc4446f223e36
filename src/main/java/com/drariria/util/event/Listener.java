package com.drariria.util.event;

import java.util.EventListener;

/**
 * <p><b>标题：</b>事件处理接口</p>
 * <p><b>功能描述：</b>用于处理相关特化出来的事件</p>
 *
 */
public interface Listener extends EventListener
{	
	/**
	 * 接收到事件
	 */
	public void handleEvent(Event event);
}
