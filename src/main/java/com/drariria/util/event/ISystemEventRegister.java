package com.drariria.util.event;

/**
 * 系统模块向事件器注册信息接口
 */
public interface ISystemEventRegister {
	/**
	 * 事件注册接口
	 */
	public void  initializeEvent();
}
