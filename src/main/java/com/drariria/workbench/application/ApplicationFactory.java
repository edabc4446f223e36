/*
 * Shares Application objects through a named cache from the system cache provider, so each
 * application id is read from the database only on a cache miss. Writes and the miss path take a
 * private lock; plain hits do not.
 */
package com.drariria.workbench.application;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

/**
 * 应用信息工厂,采用单例模式管理Application对象
 * 
 * 
 */
public class ApplicationFactory {
	public static ApplicationFactory instance = null;
	public static final String APPCache = "ApplicationCache";
	private Cache<String, Application> applicationCache;
	// 写操作锁对象
	private final Object lock;

	/**
	 * 获得工厂的单例
	 */
	public static synchronized ApplicationFactory getInstance() {
		if (instance == null)
			instance = new ApplicationFactory();
		return instance;
	}

	/**
	 * 构造函数.
	 */
	private ApplicationFactory() {
		// 由具体缓存提供商获得缓存对象
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		this.applicationCache = cacheProvider.createCache(APPCache);
		// 新建加锁对象
		this.lock = new Object();
	}

	public Application getApplication(Connection con, String applicationId) {
		Application application = this.applicationCache
				.getElement(applicationId);
		if (application != null) {
			return application;
		}
		// Checked again under the lock because another thread may have filled the entry between
		// the first read and acquiring the lock; this keeps one Application per id.
		synchronized (this.lock) {
			// Double check if the cache already contains an object with the same
			// id.
			application = this.applicationCache.getElement(applicationId);
			if (application != null) {
				return application;
			}
			// The Application is cached even if its constructor swallowed an error, so a failed
			// load keeps being served until remove or clear.
			application = new Application(con, applicationId);
			this.applicationCache.addElement(applicationId, application);
			return application;
		}
	}

	public void remove(String applicationId) {
		synchronized (this.lock) {
			applicationCache.removeElement(applicationId);
		}
	}

	public void clear() {
		synchronized (this.lock) {
			if (applicationCache.getSize() != 0) {
				applicationCache.clear();
			}
		}
	}
}
