/*
 * Keeps one lazily created factory that hands out Sys objects by system id, building each on first
 * request from the given connection and keeping it in a named cache from the KingleSystem cache
 * provider. getSys, remove and clear share one lock object, so building, removing and clearing
 * never interleave.
 */
package com.drariria.workbench.system;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public class SysFactory {
	public static SysFactory instance = null;
	public static final String SystemCache = "SystemCache";
	private Cache<String, Sys> sysCache ;// 应用缓存
	
	private final Object lock;

	public static synchronized SysFactory getInstance() {
		if(instance==null){
			instance = new SysFactory();
		}
		return instance;
	}
	private SysFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		sysCache = cacheProvider.createCache(SystemCache);
		lock = new Object();;
	}
	
	/**
	 * The unlocked read serves cached hits cheaply, and the second read under the lock stops two
	 * threads from both building and adding a Sys for the same id.
	 */
	public Sys getSys(Connection con,String sysId) {
		Sys sys = sysCache.getElement(sysId);
		if(sys != null) return sys;
		synchronized(lock){
			sys = sysCache.getElement(sysId);
			if(sys != null) return sys;
			sys = new Sys(con,sysId);
			sysCache.addElement(sysId, sys);
		}
		return sys;
	}
	public void remove(String sysId){
		synchronized(lock){
		sysCache.removeElement(sysId);
		}
	}
	public void clear(){
		synchronized(lock){
			if(sysCache.getSize()!=0){
				sysCache.clear();
			}
		}
	}
}
