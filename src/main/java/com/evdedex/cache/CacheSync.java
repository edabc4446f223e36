/*
 * A single-method contract for cache synchronization, chosen by a type string.
 */
package com.evdedex.cache;

/**
 * 
 * 缓存同步接口定义
 * 
 */
public interface CacheSync {

	public Object sync(String type, Object args[]);
}
