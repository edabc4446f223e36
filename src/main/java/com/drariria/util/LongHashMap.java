/*
 * Maps long keys to objects through a boxed HashMap, and every method locks the instance.
 */
package com.drariria.util;

import java.util.HashMap;

/**
 * 以long为键的散列表
 */
public class LongHashMap {
	private final HashMap<Long, Object> map = new HashMap<Long, Object>();

	public synchronized Object get(long key) {
		return map.get(key);
	}

	public synchronized Object put(long key, Object value) {
		return map.put(key, value);
	}

	/**
	 * 所有的键
	 */
	public synchronized long[] keys() {
		// Filled under the same lock, so the length equals the key count.
		long[] keys = new long[map.size()];
		int i = 0;
		for (Long k : map.keySet()) {
			keys[i++] = k;
		}
		return keys;
	}
}
