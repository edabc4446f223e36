/*
 * Holds one process-wide event manager, created in the static initializer, and exposes it through
 * static on, un and fire methods that delegate to EventManager. initialize must run at startup so
 * that modules can register their listeners. It first runs every class named in a class element of
 * the given configuration, in document order, and then the fixed list of built-in registrars.
 */
package com.drariria.util.event;

import com.drariria.Err;
import com.drariria.contrib.PlatSessionListener;
import com.drariria.util.UserData;
import com.torletor.api.core.model.DBLocal;
import com.torletor.api.core.model.DefaultListener;
import com.evdedex.core.DynamicConnectionManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 事件流管理器
 * <p>
 * 事件机制：
 * <br>基于消息的事件订阅机制，既发布与订阅式的事件管理机制。
 * <br>发布者发布一个 事件流：事件名称+事件参数。  
 * <br>订阅者订阅指定的一个事件流，对事件进行处理。

 */
public class SystemEvent extends EventManager{
	private static SystemEvent _instance;
	private SystemEvent(){
		
	}
	static
	{
		/**
		 * 初始化raas平台的事件流。
		 */
		_instance = new SystemEvent();
	}
	
	/**
	 * 系统初始化时的事件初始化动作。
	 * @param SystemEventConfig
	 */
	public static void initialize(Element SystemEventConfig)
	{
		
		//定制模块向系统事件注册
		if(SystemEventConfig != null){
			
			// getElementsByTagName finds class elements at any depth, and each name attribute is
			// trimmed before the class is loaded.
			NodeList eventClass = SystemEventConfig.getElementsByTagName("class");
			 
			Element el = null;
			for(int i = 0 ; i < eventClass.getLength(); i++){
				
				el = (Element)eventClass.item(i);
				String name = el.getAttribute("name").trim();
				ISystemEventRegister d = null;
				try {

					// The class needs a public no-argument constructor. A load or construction
					// failure throws Err and ends initialization, while registrars that have
					// already run keep their listeners.
					d = (ISystemEventRegister) Class.forName(name).newInstance();
				} catch (InstantiationException e) {
					throw new Err(Err.CODE_ERROR,"定制模块无法实例化,定制模块中抽象方法未实现。");
				} catch (IllegalAccessException e) {
					throw new Err(Err.DEFINED_ERROR,"定制模块事件队列初始化为空");
				} catch(ClassNotFoundException e){
					throw new Err(Err.DEFINED_ERROR,"定制模块类无法找到","<ol><li>1、定制功能类名错误。</li><li>2、CLASSPATH路径错误。</li><li>3、编译不成功。</li><li>4、事件响应名称错误。</li></ol>");
				}
				d.initializeEvent();
			}
		}
		
		/**
		 * raas注册事件
		 */
		ISystemEventRegister[] rs = {new DBLocal(),
									 new DefaultListener(),
									 new PlatSessionListener(),
									 DynamicConnectionManager.getInstance(),
									 UserData.getInstance()};
		for(ISystemEventRegister r :rs){
			r.initializeEvent();
		}		
	}

	/**
	 * Keep the returned id so the listener can be removed later with un.
	 */
	public static int on(String eventName,Listener listener)
	{
		return SystemEvent._instance.addListener(eventName, listener);
	}

	public static void un(String eventName,int eventId)
	{
		 SystemEvent._instance.removeListener(eventName, eventId);
	}
	
	public static void un(String eventName,Listener eventListener)
	{
		 SystemEvent._instance.removeListener(eventName, eventListener);
	}

	public static boolean fire(Event event)
	{
		return SystemEvent._instance.fireEvent(event);
	}
	
	public static boolean fire(String eventName,Object ...args)
	{
		return SystemEvent._instance.fireEvent(eventName,args);
	}
}
