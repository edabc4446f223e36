package com.drariria.util.event;

import com.drariria.Err;

import java.util.EventObject;

/**
 * <p><b>标题：</b>事件参数继承</p>
 * <p><b>功能描述：</b>事件参数模型</p>
 *
 */
public class Event extends EventObject
{	
	private static final long serialVersionUID = 3266922806308582448L;
	private String eventName;
	private Object [] args; 
	private String reason = null;
	public boolean stop = false;
	public boolean stopPropagation = false;

	public Event(String eventName,Object ...args)
	{
		// The first argument becomes the EventObject source; with no arguments the Event class
		// stands in, since EventObject's constructor rejects a null source.
		super(args.length > 0 ? args[0] : Event.class);
		this.args = args;
		this.eventName  = eventName;
	}

	public Object[] getArguments()
	{
		return this.args;
	}

	public String getEventName()
	{
		return this.eventName;
	}
	
	/**
	 * 阻止消息的传递
	 */
	public void stopPropagation()
	{
		this.stopPropagation = true;
	}
	/**
	 * 停止事件执行链
	 */
	public void stop()
	{
		this.stop = true;
	}
	
	/**
	 * Ends later listeners and makes the fire call return false; reason is kept for reportErr.
	 */
	public void stop(String reason)
	{
		this.stop = true;
		this.reason = reason;
	}
	public boolean isStoped()
	{
		return this.stop;
	}
	/**
	 * 设置事件名称
	 * @param eventName
	 */
	public void setEventName(String eventName)
	{
		this.eventName = eventName;
	}
	public String getReason()
	{
		return this.reason;
	}
	/**
	 * 报告错误
	 */
	public void reportErr() throws Err{
		if(this.reason == null || this.reason.length()==0){
			throw new Err(Err.CODE_ERROR,"无法预知的错误，由开发者自定义的错误。");
		}else{
			throw new Err(Err.CODE_ERROR,this.reason);
		}		
	}
}
