package com.drariria.ui.program;

import com.drariria.util.event.Listener;

/**
 * Base for stored custom classes. initializeEvent calls on() for each event, and the collected
 * names become the object's event list.
 */
public abstract class ProgramEventCustomExtension {

	String objectId;
	/**
	 * The list starts with a comma so each name ends up comma-wrapped, e.g. ",save,delete,".
	 */
	StringBuilder EventName = new StringBuilder(",");//以逗号开头
	
	/**
	 * 系统内部初始化用
	 * @return
	 */
	public String getEventName(){
		return EventName.toString();
	}
	/**
	 * 系统内部初始化用
	 * @param objectId
	 */
	public void setObjectId(String objectId){
		this.objectId = objectId;
	}
	public String getObjectId(){
		return objectId;
	}
	/**
	 * on方法封装；用于注册事件
	 * @param eventName 事件名称
	 * @param listener 事件监听
	 */
	public void on(String eventName,Listener listener){
		//注册程序方法
		ProgramEvent.on(this.objectId, eventName, listener);
		//将得到的事件名称，在字符串后加入,
		EventName.append(eventName).append(",");
	}
	//抽象方法-事件初始化调用者；
	public abstract void initializeEvent();
}
