package com.drariria.workbench.dataservice;

import com.drariria.util.event.Listener;

/**
 * Base for custom event code: a subclass implements initializeEvent and calls on, which registers
 * the listener under objectId and appends the name, so events save and delete give ,save,delete,;
 * setObjectId must be called before on.
 */
public abstract class ServiceEventExtension {	
	String objectId;
	StringBuilder EventName = new StringBuilder(",");
	/**
	 * 取得事件名称
	 * 
	 * @return 事件名称
	 */
	public String getEventName() {
		return EventName.toString();
	}
	
	public void setObjectId(String objectId){
		this.objectId=objectId;
	}
	public String getObjectId(){
		return this.objectId;
	}
	/**
	 * 初始化监听事件，所有定制的事件开始处理之处。
	 */
	public abstract void initializeEvent();

	// 注册事件监听，并记录事件名称
	public void on(String eventName, Listener listener) {
		ServiceEvent.on(objectId, eventName, listener);
		EventName.append(eventName).append(",");
	}	
}
