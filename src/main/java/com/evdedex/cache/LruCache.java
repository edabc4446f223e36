/*
 * A cache backed by ConcurrentHashMap that never evicts entries; capacity only sizes the initial
 * table and is what getCapacity reports.
 */
package com.evdedex.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于 ConcurrentHashMap 的缓存器，capacity 仅用作初始容量
 */
public class LruCache<K, V> extends ConcurrentHashMap<K, V> implements Cache<K, V> {

	private static final long serialVersionUID = 1L;

	final int capacity;

	public LruCache(int capacity) {
		super(capacity, .75f);
		this.capacity = capacity;
	}

	@Override
	public synchronized V getElement(K key) {
		return super.get(key);
	}

	@Override
	public synchronized void addElement(K key, V value) {
		super.put(key, value);
	}

	@Override
	public synchronized V removeElement(K key) {
		return super.remove(key);
	}

	@Override
	public long getCapacity() {
		return capacity;
	}

	@Override
	public long getSize() {
		return size();
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public void setAttribute(String name, Object value) {
		return;
	}
}
