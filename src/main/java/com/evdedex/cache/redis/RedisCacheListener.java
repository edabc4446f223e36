/*
 * Subscribes to the cache channel and forwards each event to the RedisCache registered under the
 * event's cache id. Events naming no registered cache are dropped, and any event that is not a
 * RedisCacheEvent fails the cast.
 */
package com.evdedex.cache.redis;

import com.evdedex.core.redis.Redis;
import com.evdedex.core.redis.RedisEvent;
import com.evdedex.core.redis.RedisListener;

public class RedisCacheListener implements RedisListener<RedisEvent> {

    public RedisCacheListener(Redis redisManager) {

    }

    @Override
    public void handleEvent(RedisEvent event) {
        RedisCacheEvent rce = (RedisCacheEvent) event;
        RedisCache rc = Redis.getCache(rce.getCacheId());
        if (rc != null) {
            rc.handleEvent(rce);
        }
    }

    @Override
    public String getChannelName() {
        return RedisCache.CACHE_CHANNEL_NAME;
    }

}
