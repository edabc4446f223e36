/*
 * Subscribes to the listener map's channels and blocks while doing so. Each received message is
 * queued for an inner worker thread, so handling does not hold up the subscribing connection. The
 * worker Base64-decodes and deserializes each message, then passes it to that channel's listener.
 * If the connection fails, the loop pauses for one second and subscribes again. stop sets the
 * shared flag and unsubscribes, which ends the loop.
 */
package com.evdedex.core.redis;

import com.drariria.util.Log;
import com.evdedex.core.redis.util.Base64Util;
import com.evdedex.core.redis.util.RedisSerializationUtil;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class RedisListenerThread  implements Runnable {

	/**
	 * Started in run before the first subscribe, so it is set whenever onMessage runs.
	 */
	private Executer exe;

	// dispatches queued messages to their channel's listener, skipping events sent by this client
	private class Executer extends Thread{
		@Override
		public void run() {
			while(!stopFlag.get()){
				Entry e;
				// A message that fails to decode or handle is printed and skipped, so the worker
				// keeps draining.
				while((e = q.poll())!=null){
					try{
						char[] message = e.message.toCharArray();
						byte[] bytes = Base64Util.decode(message);
						RedisEvent re = (RedisEvent) RedisSerializationUtil.decode(bytes);
						if(!re.getHost().equals(Redis.getId())){
							listeners.get(e.channel).handleEvent(re);
						}
					}
					catch(Exception em){
						em.printStackTrace();
					}
				}
				synchronized(this) {
					try{
						// The emptiness check holds the same lock onMessage takes to notify, so a
						// message added after draining is either seen here or its notify arrives
						// once wait has released the lock.
						if(q.isEmpty()) wait();
					}
					catch(InterruptedException e1){
					}
				}
			}
		}
	}
	
	private class Entry{
		public String channel;
		public String message;
		
		public Entry(String channel,String message){
			this.channel = channel;
			this.message = message;
		}
	}
	
	/**
	 * Unbounded; filled by the subscriber thread and drained by the worker.
	 */
	private ConcurrentLinkedQueue<Entry> q = new ConcurrentLinkedQueue<Entry>();
	private AtomicBoolean stopFlag = new AtomicBoolean(false);
	private HashMap<String, RedisListener<RedisEvent>> listeners;

	public RedisListenerThread(HashMap<String, RedisListener<RedisEvent>> listeners) {
		this.listeners = listeners;
	}
	private JedisPubSub pubSub = new JedisPubSub() {
		@Override
		public void onMessage(String channel, String message) {
			// Enqueue first, then wake the worker.
			q.add(new Entry(channel,message));
			synchronized(exe) {
				exe.notify();
			}
		}

		@Override
		public void onPMessage(String pattern, String channel, String message) {
		}

		@Override
		public void onSubscribe(String channel, int subscribedChannels) {
		}

		@Override
		public void onUnsubscribe(String channel, int subscribedChannels) {
		}

		@Override
		public void onPUnsubscribe(String pattern, int subscribedChannels) {
		}

		@Override
		public void onPSubscribe(String pattern, int subscribedChannels) {
		}
	};

	@Override
	public void run() {
		while(!stopFlag.get()){
			Jedis jedis = Redis.getPool().getResource();
			try {
				if(exe == null) {
					exe = new Executer();
					exe.start();
				}
				Set<String> s = listeners.keySet();
				// Blocks this thread, delivering messages to onMessage, until unsubscribed or the
				// connection fails.
				jedis.subscribe(pubSub,s.toArray(new String[s.size()]));
				Redis.getPool().returnResource(jedis);
			}
			catch(Throwable e) {
				// Marks the connection broken, logs, then sleeps one second before the loop
				// subscribes again on a new connection.
				Redis.getPool().returnBrokenResource(jedis);
				Log.error(e.getMessage(),e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					Log.error(e.getMessage(),e);
				}
			}
		}
	}


	public void stop() {
		// Setting the flag first makes run exit once unsubscribe makes subscribe return.
		stopFlag.set(true);
		pubSub.unsubscribe();
	}

}
