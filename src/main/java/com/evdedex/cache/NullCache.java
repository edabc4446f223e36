/*
 * A cache that stores nothing: adds are dropped, lookups return null, containsKey is false, and
 * size and capacity are zero.
 */
package com.evdedex.cache;

import java.util.Collection;
import java.util.Set;

/**
 * 空缓存器
 * 不用做任何命中操作
 * 总是返回没有找到数据
 */
public class NullCache<K, V> implements Cache<K, V> {

	@Override
	public void addElement(K k, V v) {
		return;
	}

	/**
	 * The plain put, get and remove methods behave the same as the Cache methods, so they are also
	 * no-ops.
	 */
	public void put(K k, V v) {
		return;
	}

	@Override
	public long getCapacity() {
		return 0;
	}

	@Override
	public V getElement(K k) {
		return null;
	}

	public V get(K k) {
		return null;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public Collection<?> values() {
		// This returns null rather than an empty collection, so callers iterating values or keySet
		// must check for null first.
		return null;
	}

	@Override
	public boolean containsKey(K k) {
		return false;
	}

	@Override
	public Set<K> keySet() {
		return null;
	}

	@Override
	public V removeElement(K k) {
		return null;
	}

	public V remove(K k) {
		return null;
	}

	@Override
	public void clear() {
		return;
	}

	@Override
	public void setAttribute(String name, Object value) {
		return;
	}
}
