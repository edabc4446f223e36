/*
 * Converts bytes to and from Base64 char arrays; decode reads each char as one ISO-8859-1 byte,
 * which covers the Base64 alphabet.
 */
package com.evdedex.core.redis.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Redis消息的Base64编码
 */
public final class Base64Util {

	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return Base64.getDecoder().decode(new String(data).getBytes(StandardCharsets.ISO_8859_1));
	}
}
