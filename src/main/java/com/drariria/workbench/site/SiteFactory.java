/*
 * Exposes one shared factory that hands out Site objects from a named cache, building a site from
 * the database only on a cache miss.
 */
package com.drariria.workbench.site;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class SiteFactory {
	private static SiteFactory instance = new SiteFactory();
	
	static public SiteFactory getInstance() {
		return instance;
	}

	public static final String ECCache = "siteCache";
	
	private Cache<String, Site> siteCache;
	private final Object lock;	
	
	
	private SiteFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		siteCache = cacheProvider.createCache(ECCache);
		lock = new Object();		
	}
	
	/**
	 * Double-checked lookup: the cache is read once without the lock, then read again under it, so
	 * two threads missing the same id build and add only one Site. A cached site is returned
	 * without using con.
	 */
	public Site getSite(Connection con, String siteId) {
		Site site = siteCache.getElement(siteId);
		if (site == null) {
			synchronized (lock) {
				site = siteCache.getElement(siteId);
				if(site == null) {
					site = new Site(con, siteId);
					siteCache.addElement(siteId, site);
				}
			}
		}
		return site;
	}
	
	public void remove(String siteId){
		synchronized (lock) {
			siteCache.removeElement(siteId);
		}
	}
	
	public void clear(){
		synchronized (lock) {
			if(siteCache.getSize()!=0){
				siteCache.clear();
			}			
		}
	}
	
}
