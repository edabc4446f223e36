/*
 * A factory for named caches; Guice injects LruCacheProvider unless another binding is given.
 */
package com.evdedex.cache;

import com.google.inject.ImplementedBy;

/**
 * 根据需求定制自己的缓存器
 * 自己定义的缓存器需要实现Cache接口
 */
@ImplementedBy(LruCacheProvider.class)
public interface CacheProvider {
	public <K, V> Cache<K, V> createCache(String cls);
}
