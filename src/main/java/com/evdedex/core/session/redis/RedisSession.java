/*
 * Keeps each attribute in the local session and also under its own Redis key, with a time to live
 * of maxInactive seconds. setAttribute and removeAttribute write through to Redis; getAttribute
 * goes to Redis only on a local miss and then caches the value locally. access renews the expiry
 * of the user_id key and of every name in redisNames, the names this instance has stored or
 * loaded.
 */
package com.evdedex.core.session.redis;

import com.evdedex.core.KingleSession;
import com.evdedex.core.redis.Redis;
import com.evdedex.core.redis.util.RedisSerializationUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * A session whose attributes are also kept in Redis (serialized, expiring after the session's
 * maximum inactive time), so that every server of the cluster finds the session's user and
 * attributes by the session id.
 */
public class RedisSession extends KingleSession {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it starts empty after deserialization and grows only as names are stored or
	 * read again.
	 */
	private transient Set<String> redisNames;

	private synchronized Set<String> redisNames() {
		if (redisNames == null)
			redisNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		return redisNames;
	}

	/**
	 * A new session: its user id is stored in Redis.
	 */
	public RedisSession(String id, String userId, int maxInactive) {
		super(id, userId);
		// Set before store, which uses it as the key's time to live in seconds.
		this.maxInactive = maxInactive;
		store("user_id", userId);
	}

	/**
	 * A session found in Redis by another server.
	 */
	public RedisSession(String id, String userId) {
		super(id, userId);
	}

	private static byte[] key(String sessionId, String name) {
		try {
			return RedisSessionKeys.getAttrKey(sessionId, name).getBytes(RedisSessionKeys.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void store(String name, Object value) {
		JedisPool pool = Redis.getPool();
		Jedis jedis = pool.getResource();
		try {
			// A null value deletes the key rather than storing a serialized null.
			if (value == null) {
				jedis.del(key(id, name));
				redisNames().remove(name);
			} else {
				jedis.setex(key(id, name), maxInactive, RedisSerializationUtil.encode(value));
				redisNames().add(name);
			}
			pool.returnResource(jedis);
		} catch (RuntimeException e) {
			// A failed call returns the connection as broken so the pool does not reuse it, then
			// rethrows.
			pool.returnBrokenResource(jedis);
			throw e;
		}
	}

	@Override
	public void access() {
		super.access();
		JedisPool pool = Redis.getPool();
		Jedis jedis = pool.getResource();
		try {
			// user_id is renewed on its own because the second constructor never stores it, so it
			// may be absent from redisNames.
			jedis.expire(key(id, "user_id"), maxInactive);
			for (String name : redisNames())
				jedis.expire(key(id, name), maxInactive);
			pool.returnResource(jedis);
		} catch (RuntimeException e) {
			pool.returnBrokenResource(jedis);
			throw e;
		}
	}

	@Override
	public Object getAttribute(String name) {
		Object value = super.getAttribute(name);
		if (value != null)
			return value;
		JedisPool pool = Redis.getPool();
		Jedis jedis = pool.getResource();
		byte[] data;
		try {
			data = jedis.get(key(id, name));
			pool.returnResource(jedis);
		} catch (RuntimeException e) {
			pool.returnBrokenResource(jedis);
			throw e;
		}
		if (data == null)
			return null;
		value = RedisSerializationUtil.decode(data);
		// Recording the name lets later access calls renew this key's expiry.
		redisNames().add(name);
		super.setAttribute(name, value);
		return value;
	}

	@Override
	public void setAttribute(String name, Object value) {
		super.setAttribute(name, value);
		store(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		super.removeAttribute(name);
		store(name, null);
	}
}
