package com.drariria.gis;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

/**
 * 获取切片地图的工厂
 *
 */
public final class WebMapFactory {
	/** WebMapCache 缓存队列,将WebMap等数据存于此后可以不用重复加载*/
	public static final String WMCache="WebMapCache";
	/** WebMap缓存 */
	private Cache<String,WebMap> webMapCache;
	/** 线程锁 */
	private final Object lock;
	
		
	/**
	 * Created eagerly at class load, so the cache provider must already be available when this
	 * class is first used.
	 */
	private static WebMapFactory _wf = new WebMapFactory();
	/**
	 * 得到WebMapFactory具体实例
	 * @return WebMapFactory 工厂的引用静态对象
	 */
	public static WebMapFactory getInstance(){
		return _wf;
		
	}
	
	/**
	 * 初始化一个对象并创建缓存
	 */
	private WebMapFactory(){
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		webMapCache = cacheProvider.createCache(WMCache);
		
		this.lock = new Object();
	}
	
	/**
	 * 获取web切片地图
	 * @param con - 数据连接对象
	 * @param webMapId - 地图ID
	 * @return WebMap - 返回web切片地图
	 */
	public WebMap getWebMap(Connection con, String webMapId){
		// First check without the lock lets cache hits skip synchronization.
		WebMap webMap = webMapCache.getElement(webMapId);
		if(webMap == null){
			synchronized(lock){
				// Checked again under the lock so two threads missing together build and add only
				// one WebMap per id.
				webMap = webMapCache.getElement(webMapId);
				if(webMap == null){
					// The first caller's connection loads the map; later callers get the cached
					// object whatever connection they pass.
					webMap = new WebMap(con, webMapId);
					webMapCache.addElement(webMapId, webMap);
				}//end if
			}//end synchronized
		}//end if
		return webMap;
	}
	
	/**
	 * 删除地图缓存
	 * @param webMapId - 地图ID
	 */
	public void remove(String webMapId){
		// Removal takes the same lock as loading, so it cannot run between a load's second check
		// and its add.
		synchronized(lock){
			webMapCache.removeElement(webMapId);
		}
	}
	
	/**
	 * 清空所有地图缓存
	 */
	public void clear(){
		synchronized(lock){
			if(webMapCache.getSize() != 0){
				webMapCache.clear();
			}
		}
	}
}
