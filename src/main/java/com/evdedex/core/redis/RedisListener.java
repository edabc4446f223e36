/*
 * Receives decoded events for one named pub/sub channel.
 */
package com.evdedex.core.redis;

public interface RedisListener<K> {
	public void handleEvent(K event);
	public String getChannelName();

}
