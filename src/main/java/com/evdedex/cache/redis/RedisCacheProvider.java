/*
 * Creates one RedisCache for each requested name, each with an LRU capacity of 500 unless another
 * capacity is given to the constructor.
 */
package com.evdedex.cache.redis;

import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;

public class RedisCacheProvider implements CacheProvider {

    int capacity = 500;//default lru size is 500

    @Override
    public <K, V> Cache<K, V> createCache(String name) {
        return new RedisCache(name, capacity);
    }

    public RedisCacheProvider() {

    }

    public RedisCacheProvider(int capacity) {
        this.capacity = capacity;
    }

}
