/*
 * Caches CombinedCondition objects per id, or per id and user, so each one is built once and then
 * reused. The lookup methods return a cached entry or build and store one, reload swaps in a
 * freshly built object, and remove and clear drop entries. All map access goes through one lock
 * object, and callers reach the cache through the lazily created shared instance.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;

import java.util.HashMap;

public class CombinedConditionFactory {

	public static CombinedConditionFactory instance = null;

	/**
	 * Both kinds of key share this map: id "list1" with user "u7" gives "list1_u7", the same key
	 * as a plain id "list1_u7".
	 */
	private final HashMap<String, CombinedCondition> combinedConditionCache = new HashMap<String, CombinedCondition>();
	/**
	 * HashMap is not thread-safe, so every read and write of the cache synchronizes on this
	 * object.
	 */
	private final Object lock = new Object();

	/**
	 * Synchronized on the class so concurrent first calls create only one instance.
	 */
	public synchronized static CombinedConditionFactory getInstance() {
		if (instance == null) {
			instance = new CombinedConditionFactory();
		}

		return instance;
	}

	private CombinedConditionFactory() {

	}

	/**
	 * 取得CombinedCondition
	 * 
	 * @param con
	 * @param Id
	 */
	public CombinedCondition getCombinedCondition(Connection con, String Id) {

		CombinedCondition func;
		synchronized (lock) {
			func = combinedConditionCache.get(Id);
		}
		if (func != null) {
			return func;
		}

		// The second lookup catches an entry another thread stored between the two blocks, and
		// building inside the lock means each key is built once.
		synchronized (lock) {
			func = combinedConditionCache.get(Id);
			if (func != null) {
				return func;
			}

			func = new CombinedCondition(con, Id);
			combinedConditionCache.put(Id, func);

			return func;
		}

	}

	/**
	 * 是否存在某个CombinedCondition
	 */
	public boolean haveCombinedCondition(Connection conPlat, String objectId) {
		if (combinedConditionCache == null) {
			synchronized (this) {
				if (combinedConditionCache == null) {
					reload(conPlat, objectId);
				}
			}
		}

		// Reports only cached entries and never builds one.
		synchronized (lock) {
			return combinedConditionCache.containsKey(objectId);
		}
	}

	public CombinedCondition getCombinedCondition(Connection con, Connection conCert, String Id, String userId) {

		CombinedCondition func;
		synchronized (lock) {
			// String concatenation turns a null userId into "null", giving a key such as
			// "list1_null".
			func = combinedConditionCache.get(Id + "_" + userId);
		}
		if (func != null) {
			return func;
		}

		synchronized (lock) {
			func = combinedConditionCache.get(Id + "_" + userId);
			if (func != null) {
				return func;
			}

			func = new CombinedCondition(con, conCert, Id, userId);
			combinedConditionCache.put(Id + "_" + userId, func);

			return func;
		}

	}

	/**
	 * 重载CombinedCondition
	 * 
	 * @param con
	 * @param Id
	 * @param userId
	 */
	public void reload(Connection con, Connection conCert, String Id, String userId) {

		// Removing and rebuilding under one lock hold makes a concurrent get wait and then return
		// the new object instead of building its own.
		synchronized (lock) {
			combinedConditionCache.remove(Id + "_" + userId);

			CombinedCondition func = new CombinedCondition(con, conCert, Id, userId);
			combinedConditionCache.put(Id + "_" + userId, func);
		}

	}

	/**
	 * 重载CombinedCondition
	 * 
	 * @param con
	 * @param Id
	 */
	public void reload(Connection con, String Id) {

		synchronized (lock) {
			combinedConditionCache.remove(Id);

			CombinedCondition func = new CombinedCondition(con, Id);
			combinedConditionCache.put(Id, func);
		}

	}

	/**
	 * 移除CombinedCondition
	 * 
	 * @param Id
	 */
	public void remove(String Id) {

		synchronized (lock) {
			combinedConditionCache.remove(Id);
		}

	}

	/**
	 * 移除CombinedCondition
	 * 
	 * @param Id
	 * @param userId
	 */
	public void remove(String Id, String userId) {

		synchronized (lock) {
			combinedConditionCache.remove(Id + "_" + userId);
		}

	}

	/**
	 * 清除CombinedCondition缓存
	 */
	public void clear() {
		synchronized (lock) {
			if (!combinedConditionCache.isEmpty()) {
				combinedConditionCache.clear();
			}
		}
	}

}
