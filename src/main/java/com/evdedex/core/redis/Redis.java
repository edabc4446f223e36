/*
 * Creates one shared Redis connection pool from the Redis config element when the class loads. It
 * takes a client id from a shared Redis counter and starts a background subscriber thread with a
 * cache listener registered on that listener's channel. Static methods hand out the pool, publish
 * events, and keep a name-keyed registry of caches.
 */
package com.evdedex.core.redis;

import com.evdedex.cache.redis.RedisCache;
import com.evdedex.cache.redis.RedisCacheListener;
import com.evdedex.core.KingleSystem;
import com.evdedex.core.SessionContext;
import com.evdedex.core.redis.util.Base64Util;
import com.evdedex.core.redis.util.RedisSerializationUtil;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Redis {
	/**
	 * Built when the class is first initialized, so the pool, id and subscriber thread exist
	 * before any static method here can use them.
	 */
	private static Redis instance = new Redis();
	// client id taken from a shared Redis counter, used to skip this client's own events
	public static String id;

	public static String getId(){
		return id;
	}
	
	/**
	 * Keyed by cache name; adding a cache under a name already present replaces the earlier one.
	 */
	private HashMap<String, RedisCache<?, ?>> caches;
	/**
	 * Keyed by channel name; the subscriber thread subscribes to the keys present when it calls
	 * subscribe.
	 */
	private HashMap<String, RedisListener<RedisEvent>> listeners;
	private String authType="";
	private JedisPool jedisPool;
	
	private Redis(){
		Element config = KingleSystem.getRedisCacheConfig();
		NodeList nodes  = config.getElementsByTagName("main");
		if(nodes!=null){
			// Read from the root config element, not from main; stays empty when the attribute is
			// absent.
			if(config.hasAttribute("authType")){
				authType = config.getAttribute("authType");
			}
			// Only the first main element is used.
			Element main = (Element)nodes.item(0);
			JedisPoolConfig cfg = new JedisPoolConfig();
			// Caps the pool at 20 connections and 5 idle ones; a borrower waits at most 1000 ms
			// for a free connection.
			cfg.setMaxTotal(20);
			cfg.setMaxIdle(5);
			cfg.setMaxWaitMillis(1000l);
			cfg.setTestOnBorrow(false);
			String address = main.getAttribute("address");
			// Stays 0 without the attribute, and is only passed to the pool when a password is
			// also configured.
			int timeout = 0;
			if(main.hasAttribute("timeout")){
				timeout = Integer.parseInt(main.getAttribute("timeout"));
			}
			String password = null;
			if(main.hasAttribute("password")){
				password = main.getAttribute("password");
			}
			int port = Integer.parseInt(main.getAttribute("port"));
			if(password!=null){
				jedisPool = new JedisPool(cfg, address, port ,timeout ,password);
			}else{
				jedisPool = new JedisPool(cfg, address,port );
			}
			// INCR gives each client that starts a distinct value, so the first gets "1" and the
			// next "2"; if the call fails, id stays null and only a stack trace is printed.
			Jedis jedis = jedisPool.getResource();
			try{
			id=String.valueOf(jedis.incr("System.clientIdSeed"));
			jedisPool.returnResource(jedis);
			}catch(Throwable e){
				e.printStackTrace();
				jedisPool.returnBrokenResource(jedis);
			}
			// The maps are created before the thread starts because the thread reads the listener
			// keys when it subscribes.
			caches = new HashMap<String, RedisCache<?, ?>>();
			listeners = new HashMap<String, RedisListener<RedisEvent>>();
			RedisCacheListener rc = new RedisCacheListener(this);
			listeners.put(rc.getChannelName(), rc);
			RedisListenerThread ls = new RedisListenerThread(listeners);
			new Thread(ls).start();
		}
		
	}
	
	
	public static JedisPool getPool(){
		return instance.jedisPool;
	}
	
	
	public SessionContext getContainer(){
		return KingleSystem.getSessionContext();
	}

	/**
	 * Stamps the event with this client's id so receivers can skip their own messages, then
	 * serializes it, Base64-encodes it and publishes it; on failure the connection is returned as
	 * broken and the error is rethrown unchecked.
	 */
	public static void sendEvent(String channel, RedisEvent redisEvent){
		JedisPool pool = instance.jedisPool;
		Jedis jedis = getPool().getResource();
		redisEvent.setHost(Redis.id);
		try{
			String  message = new String(Base64Util.encode(RedisSerializationUtil.encode(redisEvent)));
			jedis.publish(channel,message);
			pool.returnResource(jedis);
		}catch(Throwable e){
			e.printStackTrace();
			pool.returnBrokenResource(jedis);
			throw new RuntimeException(e);
		}
		
	}

	public static void addCache(RedisCache<?, ?> cache) {
		instance.caches.put(cache.getName(), cache);
	}
	
	public static RedisCache<?, ?> getCache(String name) {
		return instance.caches.get(name);
	}

	public String getAuthType() {
		return authType;
	}

}
