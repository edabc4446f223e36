/*
 * Turns an object into Java-serialized bytes and back, wrapping IOException or
 * ClassNotFoundException in IllegalArgumentException so callers handle one unchecked type.
 */
package com.evdedex.core.redis.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 存入Redis的对象的Java序列化
 */
public final class RedisSerializationUtil {

	public static byte[] encode(Object obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			// Closing flushes the stream's buffer into bytes; reading bytes before this would miss
			// the tail.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("对象无法序列化: " + obj, e);
		}
	}

	public static Object decode(byte[] bytes) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				// Closed in finally so the stream is released even when readObject throws.
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("无法反序列化Redis数据", e);
		}
	}
}
