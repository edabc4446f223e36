/*
 * Lazily created singleton that keeps one ListPageStore per session id in a cache obtained from
 * the system cache provider. Lookups first read the cache without locking. Creation, removal and
 * clearing go through a private lock so that concurrent first requests share a single store.
 */
package com.drariria.ui.core.list;

import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public class ListPageFactory {
	public static ListPageFactory instance = null;
	public static final String MDLCache = "listPageCache";
	private Cache<String, ListPageStore> listPageCache;

	private final Object lock;

	/**
	 * 工厂类方法
	 * 
	 * @return
	 */
	public static synchronized ListPageFactory getInstance() {
		// Creation happens under the class monitor because the method is static synchronized, so
		// only one factory is ever built.
		if (instance == null) {
			instance = new ListPageFactory();
		}
		return instance;
	}

	/**
	 * 初始化缓存对象
	 */
	@SuppressWarnings("unchecked")
	private ListPageFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		listPageCache = cacheProvider.createCache(MDLCache);
		lock = new Object();
	}

	public ListPageStore getListPageStore(String sessionId) {
		// 如果从缓存中可以找到 则直接返回，否则新建对象，加入缓存并返回
		ListPageStore listPageStore = listPageCache.getElement(sessionId);

		if (listPageStore != null) {
			return listPageStore;
		}

		// The second lookup inside the lock stops two threads that both missed above from each
		// adding their own store.
		synchronized (lock) {
			listPageStore = listPageCache.getElement(sessionId);
			if (listPageStore != null) {
				return listPageStore;
			}
			listPageStore = new ListPageStore();
			listPageCache.addElement(sessionId, listPageStore);
			return listPageStore;
		}
	}

	/**
	 * 移除指定键的缓存信息
	 * 
	 * @param moduleId
	 */
	public void remove(String moduleId) {
		synchronized (lock) {
			listPageCache.removeElement(moduleId);
		}
	}

	/**
	 * 清空缓存信息
	 */
	public void clear() {
		synchronized (lock) {
			if (listPageCache.getSize() != 0)
				listPageCache.clear();

		}
	}
}
