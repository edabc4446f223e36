/*
 * A process-wide singleton that caches OLAP objects by olap_id in a cache named "OLAPCache" from
 * the system cache provider. getOLAP reads the cache without locking and on a miss rechecks under
 * lock before loading, so concurrent misses load an id once. An OLAP whose load failed is cached
 * too. remove and clear drop entries, so the next getOLAP reloads.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class OLAPFactory {

	private static OLAPFactory instance = null;

	public static final String OLPCache = "OLAPCache";

	private Cache<String, OLAP> OLAPCache;

	private final Object lock;

	public static synchronized OLAPFactory getInstance() {
		if (instance == null) {
			instance = new OLAPFactory();
		}
		return instance;
	}

	private OLAPFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		OLAPCache = cacheProvider.createCache(OLPCache);
		lock = new Object();
	}

	/**
	 * 如果不存在,那么连接数据库(该函数不会抛错).
	 * 
	 * @param conPlat
	 * @param olap_id
	 * @return
	 */
	public OLAP getOLAP(Connection conPlat, String olap_id) {
		OLAP olap = OLAPCache.getElement(olap_id);
		if (olap != null)
			return olap;
		synchronized (lock) {
			// Another thread may have loaded this id while this one waited for the lock.
			olap = OLAPCache.getElement(olap_id);
			if (olap != null)
				return olap;
			olap = new OLAP(conPlat, olap_id);
			OLAPCache.addElement(olap_id, olap);
			return olap;
		}
	}
	
	/**
	 * 删除对应的OLAP
	 * @param olap_id
	 */
	public void remove(String olap_id){
		synchronized(lock){
			OLAPCache.removeElement(olap_id);
		}
	}
	
	/**
	 * 清空缓存中所有OLAP。
	 */
	public void clear(){
		synchronized(lock){
			if(OLAPCache.getSize()!=0)
				OLAPCache.clear();
		}
	}
}
