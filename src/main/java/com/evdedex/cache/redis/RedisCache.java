/*
 * Wraps a local LRU cache and shares its changes with other nodes by publishing RedisCacheEvent
 * objects on one Redis channel. Incoming events reach handleEvent through RedisCacheListener,
 * which finds this instance by name in the registry it joins in the constructor. Reads are served
 * only from the local copy. Whether a change is broadcast depends on enable, and for adds and
 * clears also on a CacheSync being set through setAttribute.
 */
package com.evdedex.cache.redis;

import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheSync;
import com.evdedex.cache.LruCache;
import com.evdedex.core.redis.Redis;

import java.util.Collection;
import java.util.Set;

/**
 * 这不是一个标准的分布式重写，只能做到缓存内容的分享，不能控制事务
 */

public class RedisCache<K, V> implements Cache<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * Channel shared by every RedisCache; the listener subscribes to it and routes each event by
     * cache name.
     */
    final static String CACHE_CHANNEL_NAME = "System.RedisCacheChange";
    private String name;
    protected LruCache<K, V> cache;
    CacheSync syncObject = null;
    boolean enable = true;

    public RedisCache(String name, int capacity) {
        cache = new LruCache(capacity);
        this.name = name;
        // Registers the new instance so that Redis.getCache can route channel events to it by this
        // name.
        Redis.addCache(this);
    }

    /**
     * 接受到event事件时，处理对应的事件内容
     *
     * @param event
     */
    public void handleEvent(RedisCacheEvent event) {
        // With a CacheSync set, the whole event is handed over with the local LruCache put in
        // front, so an event with arguments (k, v) reaches sync as (cache, k, v).
        if (syncObject != null) {
            Object ea[] = event.getArguments();
            Object args[] = new Object[ea.length + 1];
            args[0] = cache;
            System.arraycopy(ea, 0, args, 1, ea.length);
            syncObject.sync(event.getName(), args);
        } else {
            // Without a CacheSync, only remove and clear are applied; addElement and sync events
            // are ignored, and the key removed is the string form of the first argument.
            if (event.getName().equals("remove")) {
                cache.remove(event.getArguments()[0].toString());
            } else if (event.getName().equals("clear")) {
                cache.clear();
            }
        }
    }

    @Override
    public synchronized void addElement(K key, V value) {
        cache.addElement(key, value);
        // Adds are published only when enable is true and a CacheSync is set; the value itself
        // travels in the event.
        if (enable) {
            if (syncObject != null) {
                Redis.sendEvent(CACHE_CHANNEL_NAME, new RedisCacheEvent(name, "addElement", key.toString(), value));
            }
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public V removeElement(K key) {
        // Unlike add and clear, removal is published whenever enable is true, even without a
        // CacheSync, and it is published before the local entry is removed.
        if (enable) {
            Redis.sendEvent(CACHE_CHANNEL_NAME, new RedisCacheEvent(name, "remove", key.toString()));
        }
        return cache.remove(key);
    }

    @Override
    public void clear() {
        cache.clear();
        if (enable) {
            if (syncObject != null) {
                Redis.sendEvent(CACHE_CHANNEL_NAME, new RedisCacheEvent(name, "clear", "", ""));
            }
        }
    }

    @Override
    public boolean containsKey(K key) {
        return cache.containsKey(key);
    }

    @Override
    public long getCapacity() {
        return cache.getCapacity();
    }

    @Override
    public V getElement(K key) {
        return cache.getElement(key);
    }

    @Override
    public long getSize() {
        return cache.getSize();
    }

    @Override
    public Set<K> keySet() {
        return cache.keySet();
    }

    /**
     * “sync”设置同步处理对象；
     * “syncEvent”将参数值作为sync事件广播给其他节点；
     * “enable”控制是否发送缓存变更事件
     *
     * @param name
     * @param value
     */
    @Override
    public void setAttribute(String name, Object value) {
        if (name.equals("sync")) {
            syncObject = (CacheSync) value;
        } else if (name.equals("syncEvent")) {
            // Broadcasts the value as a sync event whatever enable is; receivers without a
            // CacheSync ignore it.
            Redis.sendEvent(CACHE_CHANNEL_NAME, new RedisCacheEvent(this.name, "sync", value));
        } else if (name.equals("enable")) {
            // Only the String "true" turns broadcasting on; any other value, Boolean.TRUE
            // included, turns it off, and a null value throws NullPointerException.
            enable = value.equals("true");
        }

    }

    @Override
    public Collection<V> values() {
        return cache.values();
    }

}
