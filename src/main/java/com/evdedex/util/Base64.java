/*
 * Encodes a string's UTF-8 bytes as Base64 and back; decodeString trims surrounding whitespace
 * first, since the decoder rejects it.
 */
package com.evdedex.util;

import java.nio.charset.StandardCharsets;

/**
 * 字符串的Base64编码(UTF-8)
 */
public final class Base64 {

	public static String encodeString(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeString(String s) {
		return new String(java.util.Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}
}
