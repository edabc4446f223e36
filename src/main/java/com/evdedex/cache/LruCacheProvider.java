/*
 * Each call builds a fresh LruCache bounded by capacity, so two calls with the same name get
 * separate caches.
 */
package com.evdedex.cache;

/**
 * 本机内存缓存器的提供者, 每个缓存器都是一个LruCache
 */
public class LruCacheProvider implements CacheProvider {

	int capacity = 500;

	public LruCacheProvider() {
	}

	public LruCacheProvider(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public <K, V> Cache<K, V> createCache(String name) {
		return new LruCache<K, V>(capacity);
	}
}
