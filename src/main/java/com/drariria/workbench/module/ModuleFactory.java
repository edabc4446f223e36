/*
 * Keeps one shared cache of Module objects keyed by module id, so each module is built from the
 * database only once until it is reloaded or removed. getModule reads the cache without locking.
 * On a miss it checks again under the lock before building and adding the Module. reload, remove
 * and clear change the cache under the same lock.
 */
package com.drariria.workbench.module;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public class ModuleFactory {
	public static ModuleFactory instance=null;
	public static final String MDLCache="ModuleCache";
	private Cache<String,Module> moduleCache;
	private final Object lock;
	
/**
 * 返回单例，首次调用时创建模块缓存
 * ***/
	synchronized public static ModuleFactory getInstance(){
		if (instance==null)
			instance=new ModuleFactory();
		return instance;
	}
	
	private ModuleFactory(){
		CacheProvider cacheProvider=KingleSystem.getCacheProvider();
		moduleCache=cacheProvider.createCache(MDLCache);
		lock=new Object();
		
	}

	/**
	 * 先从缓存当中根据ID查找module信息
	 * 如果找不到此module，再去根据数据库查询
	 * 得到当前的module
	 * 再将当前的module加到缓存中
	 * ***/
	public Module getModule(Connection con,String moduleId){
		Module module=moduleCache.getElement(moduleId);
		if (module!=null)
			return module;
		synchronized(lock){
			// Checked again under the lock, because another thread may have added the module after
			// the first miss.
			module=moduleCache.getElement(moduleId);
			if (module!=null)
				return module;
			module=new Module(con, moduleId);
			moduleCache.addElement(moduleId,module);
			return module;
		}
		
	}
	
	public void reload(Connection con,String moduleId){
		synchronized(lock){
			moduleCache.removeElement(moduleId);
			Module module=new Module(con,moduleId);
			moduleCache.addElement(moduleId,module);
		}
	}
	
	public void remove(String moduleId){
		synchronized(lock){
			moduleCache.removeElement(moduleId);
		}
	}
	
	public void clear(){
		synchronized(lock){
			if (moduleCache.getSize()!=0)
			moduleCache.clear();
		}
	}
}
