/*
 * Carries one cache change across the Redis channel: the name of the target cache, the operation
 * name and its arguments in order. getName and getEventName return the same value, and host stays
 * null until setHost fills it.
 */
package com.evdedex.cache.redis;

import com.evdedex.core.redis.RedisEvent;

/**
 * 缓存变更事件，如addElement、remove、clear、sync
 */
public class RedisCacheEvent implements RedisEvent {

    private static final long serialVersionUID = 1L;

    private String cacheId;
    private String eventName;
    private Object[] args;
    private String host;

    public RedisCacheEvent(String cacheId, String eventName, Object... args) {
        this.cacheId = cacheId;
        this.eventName = eventName;
        // The varargs array is stored as passed, so a caller that passes an array shares it with
        // the event.
        this.args = args;
    }

    public String getCacheId() {
        return cacheId;
    }

    public String getEventName() {
        return eventName;
    }

    public Object[] getArguments() {
        return args;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getName() {
        return eventName;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }

}
