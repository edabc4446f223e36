/*
 * A process-wide singleton that caches Portalet objects by id in a cache named "PortaletCache"
 * from the system cache provider. getPortalet reads the cache without locking and on a miss
 * rechecks under lock before loading, so concurrent misses load an id once. A Portalet with a null
 * layout is cached like any other. remove and clear drop entries so the next call reloads from the
 * database.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class PortaletFactory {
	private static PortaletFactory instance = null;

	public static final String PTCache = "PortaletCache";

	private Cache<String, Portalet> PortaletCache;

	private final Object lock;

	public static synchronized PortaletFactory getInstance() {
		if (instance == null) {
			instance = new PortaletFactory();
		}
		return instance;
	}

	private PortaletFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		PortaletCache = cacheProvider
				.createCache(PTCache);
		lock = new Object();
	}

	/**
	 * 如果不存在,那么连接数据库(该函数不会抛错).
	 * 
	 * @param con
	 * @param ID
	 * @return
	 */
	public Portalet getPortalet(Connection con, String ID) {
		Portalet portalet = PortaletCache.getElement(ID);
		if (portalet != null)
			return portalet;
		synchronized (lock) {
			// Another thread may have loaded this id while this one waited for the lock.
			portalet = PortaletCache.getElement(ID);
			if (portalet != null)
				return portalet;
			portalet = new Portalet(con, ID);
			PortaletCache.addElement(ID,portalet );
			return portalet;
		}
	}
	
	/**
	 * 删除对应的Portalet.
	 * @param ID The Portalet id.
	 * @return Null.
	 */
	public String[] remove(String ID){
		synchronized(lock){
			PortaletCache.removeElement(ID);
		}
		// Always returns null.
		return null;
	}
	
	/**
	 * 清空缓存内所有Portalet
	 */
	public void clear(){
		synchronized(lock){
			if(PortaletCache.getSize()!=0)
				PortaletCache.clear();
		}
	}
	
	
}
