/*
 * Keeps one process-wide EventManager whose event names are scoped by service, and wraps
 * registering, removing and firing in static methods. loadServiceEvent reads the compiled custom
 * event classes stored for an object in the ctrl_event table. It defines them in a fresh class
 * loader and runs the one named ProgramEventCustomExtension, so that it registers its listeners
 * through ServiceEventExtension.on.
 */
package com.drariria.workbench.dataservice;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.util.Files;
import com.drariria.util.event.EventManager;
import com.drariria.util.event.Listener;
import com.evdedex.EFile;

 public class ServiceEvent extends EventManager { 
	private static ServiceEvent _instance = new ServiceEvent();
	public static ServiceEvent getInstance(){return _instance;}
	private ServiceEvent(){}
	public static int on(String serviceId,String eventName,Listener listener){
		return _instance.addListener(genEventName(serviceId, eventName), listener);
	}
	
	public static void un(String serviceId,String eventName,int eventId){
		_instance.removeListener(genEventName(serviceId, eventName), eventId);
	}
	
	/**
	 * For example service S1 and event save give S1.save; String.valueOf turns a null serviceId
	 * into the text null instead of throwing.
	 */
	public static String genEventName(String serviceId,String eventName){
		return new StringBuilder(String.valueOf(serviceId)).append(".").append(eventName).toString();
	}
	
	public static boolean fire(String serviceId,String eventName,Object...args){
		return _instance.fireEvent(genEventName(serviceId, eventName), args);
	}
	
	/**
	 * A blank or null eventName is returned unchanged and nothing is loaded; otherwise the result
	 * is replaced by the extension's comma-wrapped list of registered names.
	 */
	public static String loadServiceEvent(Connection conPlat,String objectId,String eventName){
		if(eventName!=null&&eventName.trim().length()>0){//存在定制事件
			ServiceEventExtension pdb= null;
			try{
				EventLoader e = new EventLoader();
				pdb = (ServiceEventExtension)e.loadClass(conPlat,objectId).newInstance(); 	//实例化
			}catch(InstantiationException e){
				throw new Err(Err.DEFINED_ERROR,"定制事件无法实例化,定制中抽象方法未实现。");
			}catch(IllegalAccessException e){
				throw new Err(Err.DEFINED_ERROR,"定制事件队列初始化为空");
			}catch(ClassNotFoundException e){
				throw new Err(Err.DEFINED_ERROR,"定制事件类无法找到","<ol><li>1、定制功能类名错误。</li><li>2、CLASSPATH路径错误。</li><li>3、编译不成功。</li><li>4、事件响应名称错误。</li></ol>");
			}	
			try{
				pdb.setObjectId(objectId);
				pdb.initializeEvent();					//抽象方法的实现	
				eventName = pdb.getEventName();
			}catch(Exception e){
				throw new Err(Err.CODE_ERROR,"无法预知的错误，由开发者自定义的错误。",e);
			}
		}
		return eventName;
	}
	/**
	 * Each call builds a new loader whose parent is this class's loader, so loaded code resolves
	 * ServiceEventExtension to the same class the cast expects.
	 */
	private static class EventLoader extends ClassLoader{		
		EventLoader(){
			super(ServiceEvent.class.getClassLoader());
		}
		public Class<?> loadClass(Connection conPlat,String objectId) throws ClassNotFoundException{
			Object[][] r = conPlat.getLarges("select binary_code,class_name from $[plat].ctrl_event where object_id=?", new String[]{objectId});
			if(r==null||r.length==0) throw new ClassNotFoundException();
			Class<?> c=null;
			// Every row is defined so helper classes stored alongside are available; the null name
			// makes defineClass take it from the bytecode.
			for(int i=0;i<r.length;i++){//逐条定义类，只返回ProgramEventCustomExtension
	            EFile ef = (EFile)r[i][0]; 
	            byte[] binary = Files.readByte(ef.getFile());
	            if(r[i][1].toString().equals("ProgramEventCustomExtension")){     
	            	c=defineClass(null, binary, 0, binary.length);
				}else{
					defineClass(null, binary, 0, binary.length);
				}	
			}
			return c;	
		}
	}

	
	
}
