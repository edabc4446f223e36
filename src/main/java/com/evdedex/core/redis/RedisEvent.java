/*
 * Event sent over Redis, carrying the sender's client id as host.
 */
package com.evdedex.core.redis;

import java.io.Serializable;

public interface RedisEvent extends Serializable{
	public String getName();
	public String getHost();
	public void setHost(String host);
}
