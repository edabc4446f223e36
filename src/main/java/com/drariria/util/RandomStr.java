/*
 * Keeps one process-wide character set, length and last generated string behind static locks, so
 * generateRandomObject must run before getRandom yields a value. The numeric helpers draw from the
 * same SecureRandom without locking.
 */
package com.drariria.util;

import java.security.SecureRandom;

/**
 * 随机字符串和随机数。字符范围和长度是全局设置, getRandom返回最后一次generateRandomObject生成的值。
 */
public final class RandomStr {
	private static final SecureRandom random = new SecureRandom();
	private static char[] charset = range('a', 'z');
	private static int length = 8;
	private static String value = "";

	private static char[] range(char from, char to) {
		// The range is inclusive: 'a' to 'z' gives 26 chars.
		char[] arr = new char[to - from + 1];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (char) (from + i);
		}
		return arr;
	}

	/**
	 * 设置字符范围, 形如 "A-Z", "A-z", "0-9", 多个范围可连写如 "a-z0-9"
	 */
	public static synchronized void setCharset(String set) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < set.length(); i++) {
			// A dash forms a range only with a char on each side: "a-z0-9" gives 36 chars, while a
			// trailing "-" is kept literally.
			if (i + 2 < set.length() && set.charAt(i + 1) == '-') {
				sb.append(range(set.charAt(i), set.charAt(i + 2)));
				i += 2;
			} else {
				sb.append(set.charAt(i));
			}
		}
		charset = sb.toString().toCharArray();
	}

	public static synchronized void setLength(String len) {
		length = Integer.parseInt(len.trim());
	}

	public static synchronized void generateRandomObject() throws Exception {
		// Length 0 is accepted and yields an empty string.
		if (charset.length == 0 || length < 0)
			throw new Exception("随机字符串的字符范围或长度无效");
		char[] arr = new char[length];
		for (int i = 0; i < length; i++) {
			arr[i] = charset[random.nextInt(charset.length)];
		}
		value = new String(arr);
	}

	public static synchronized String getRandom() {
		return value;
	}

	/**
	 * 0 到 max-1 之间的随机整数
	 */
	public static int getInt(int max) {
		return max <= 0 ? 0 : random.nextInt(max);
	}

	/**
	 * min 到 max 之间(含两端)的随机整数
	 */
	public static int getInt(int min, int max) {
		// Both ends are included: min 3, max 5 draws 3 + nextInt(3), giving 3 to 5; a max not
		// above min returns min.
		return max <= min ? min : min + random.nextInt(max - min + 1);
	}

	public static float getFloat(float max) {
		return random.nextFloat() * max;
	}

	public static float getFloat(float min, float max) {
		return max <= min ? min : min + random.nextFloat() * (max - min);
	}
}
