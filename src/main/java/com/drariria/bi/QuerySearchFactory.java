package com.drariria.bi;

import com.drariria.Connection;

import java.util.HashMap;

public final class QuerySearchFactory {
	private static QuerySearchFactory instance = null;
	private final HashMap QuerySearchCache;
	private final HashMap QueryFullSearchCache;
	private final Object lock;

	public synchronized static QuerySearchFactory getInstance() {
		if (instance == null) {
			instance = new QuerySearchFactory();
		}
		return instance;
	}

	private QuerySearchFactory() {
		QuerySearchCache = new HashMap();
		QueryFullSearchCache = new HashMap();
		lock = new Object();
	}

	/**
	 * Full and partial searches are cached separately because the same query id builds different
	 * field sets in each mode.
	 */
	public QuerySearch getQuerySearch(Connection con, String queryId,
			boolean fullSearch) {
		QuerySearch querySearch;
		// Reads under the lock as well. HashMap is not thread-safe, so every read holds the
		// same lock that guards the put in the section below.
		synchronized (lock) {
			if (fullSearch) {
				querySearch = (QuerySearch) QueryFullSearchCache.get(queryId);
			} else {
				querySearch = (QuerySearch) QuerySearchCache.get(queryId);
			}
		}
		if (querySearch != null) {
			return querySearch;
		}
		synchronized (lock) {
			// Check cache again, with full synchronization this time
			if (fullSearch) {
				querySearch = (QuerySearch) QueryFullSearchCache.get(queryId);
			} else {
				querySearch = (QuerySearch) QuerySearchCache.get(queryId);
			}
			if (querySearch != null) {
				return querySearch;
			}
			// Create result and add to cache.
			querySearch = new QuerySearch(con, queryId, fullSearch);
			if (fullSearch) {
				QueryFullSearchCache.put(queryId, querySearch);
			} else {
				QuerySearchCache.put(queryId, querySearch);
			}
			return querySearch;
		}

	}

	public void remove(String queryId, boolean fullSearch) {
		synchronized (lock) {
			if (fullSearch) {
				QueryFullSearchCache.remove(queryId);
			} else {
				QuerySearchCache.remove(queryId);
			}
		}
	}

	/**
	 * Only the partial-search cache is emptied; full-search entries stay until removed one by one.
	 */
	public void clear() {
		synchronized (lock) {
			if (!QuerySearchCache.isEmpty()) {
				QuerySearchCache.clear();
			}
		}
	}
}
