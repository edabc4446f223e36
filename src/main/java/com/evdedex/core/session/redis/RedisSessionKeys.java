package com.evdedex.core.session.redis;

/**
 * Names of the Redis keys that hold session attributes.
 */
public final class RedisSessionKeys {

	public static String getEncoding() {
		return "UTF-8";
	}

	public static String getAttrKey(String sessionId, String name) {
		// E.g. "s1" and "user_id" give "kingle:session:s1:user_id"; colons inside the parts are
		// not escaped.
		return "kingle:session:" + sessionId + ":" + name;
	}
}
