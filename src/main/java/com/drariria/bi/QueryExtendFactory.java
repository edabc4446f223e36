/*
 * Keeps one shared cache of QueryExtend objects, one per query id, held in a cache that
 * KingleSystem's cache provider creates under the QETCache name. getQueryExtend builds an entry on
 * a miss. drop and remove first forward the request to QueryFactory and then evict the cached
 * entry. clear empties the whole cache.
 */
package com.drariria.bi;

import com.drariria.Connection;
import com.tallelio.query.QueryFactory;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public final class QueryExtendFactory {
	private static QueryExtendFactory instance = null;
	public static final String QETCache = "QueryExtendCache";
	private Cache<String, QueryExtend> QueryExtendCache;
	private final Object lock;

	public static synchronized QueryExtendFactory getInstance() {
		if (instance == null) {
			instance = new QueryExtendFactory();
		}
		return instance;
	}

	private QueryExtendFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		QueryExtendCache = cacheProvider.createCache(QETCache);
		lock = new Object();
	}

	public QueryExtend getQueryExtend(Connection conPlat, String queryId) {
		// A hit returns without taking the lock, so only misses contend for it.
		QueryExtend queryExtend = QueryExtendCache
				.getElement(queryId);
		if (queryExtend != null) {
			return queryExtend;
		}
		synchronized (lock) {
			// Check cache again, with full synchronization this time
			queryExtend = QueryExtendCache.getElement(queryId);
			if (queryExtend != null) {
				return queryExtend;
			}
			// Create result and add to cache.
			queryExtend = new QueryExtend(conPlat, queryId);
			QueryExtendCache.addElement(queryId, queryExtend);
			return queryExtend;
		}

	}

	public void drop(Connection con, String queryId, String userId) {
		// The underlying query is dropped before its cached extension is evicted.
		QueryFactory.getInstance().drop(con, queryId, userId);
		synchronized (lock) {
			QueryExtendCache.removeElement(queryId);
		}
	}

	public void remove(String queryId) {
		QueryFactory.getInstance().remove(queryId);
		synchronized (lock) {
			QueryExtendCache.removeElement(queryId);
		}
	}

	public void clear() {
		synchronized (lock) {
			if (QueryExtendCache.getSize() != 0) {
				QueryExtendCache.clear();
			}
		}
	}

}
