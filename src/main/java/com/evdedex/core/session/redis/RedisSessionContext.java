/*
 * Extends the session context with a Redis fallback. A session id missing from the local container
 * is looked up in Redis by its user_id attribute. If that key is found, a RedisSession is rebuilt
 * and cached locally. New sessions are created as RedisSession objects with 1800 as the third
 * constructor argument.
 */
package com.evdedex.core.session.redis;

import com.evdedex.core.KingleSession;
import com.evdedex.core.SessionContext;
import com.evdedex.core.redis.Redis;
import com.evdedex.core.redis.util.RedisSerializationUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisSessionContext extends SessionContext {

	private JedisPool pool = Redis.getPool();

	@Override
	protected KingleSession createSessionObject(String id, String userId) {
		return new RedisSession(id, userId, 1800);
	}

	@Override
	public KingleSession getSession(String sessionId) {
		KingleSession session = super.getSession(sessionId);
		if (session == null) {
			Jedis jedis = pool.getResource();
			byte[] object;
			try {

				// 判断redis中是否存在userid属性
				object = jedis.get(RedisSessionKeys.getAttrKey(sessionId, "user_id").getBytes(
						RedisSessionKeys.getEncoding()));
				// The connection goes back to the pool only on success; any failure hands it to
				// returnBrokenResource and rethrows it unchecked.
				pool.returnResource(jedis);
			} catch (Throwable e) {
				pool.returnBrokenResource(jedis);
				throw new RuntimeException(e);
			}
			// Without a stored user id the method returns null and nothing is cached.
			if (object != null) {
				// 得到用户id
				String userId = (String) RedisSerializationUtil.decode(object);
				session = new RedisSession(sessionId, userId);
				container.put(sessionId, session);
			}
		}
		return session;
	}
}
