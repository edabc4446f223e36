/*
 * Hashes a password as UTF-8 with MD5 into 32 lowercase hex digits. A submitted plain password is
 * checked by hashing it the same way and comparing.
 */
package com.drariria.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 口令加密: 保存的口令为明文的MD5摘要(32位小写16进制), 登录时客户端提交的也是该摘要(auth-type md5)。
 */
public final class Password {

	/**
	 * 生成口令摘要
	 * @param password 明文口令
	 * @return 32位16进制MD5摘要
	 */
	public static String createPassword(String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < b.length; i++) {
				// Masking with 0xf drops sign extension, so byte 0xAB gives 'a' then 'b', high
				// nibble first.
				sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 校验口令
	 * @param encrypted 保存的口令摘要
	 * @param password 提交的明文口令
	 * @return 是否相符
	 */
	public static boolean authenticatePassword(String encrypted, String password) {
		// Case is ignored, so an uppercase stored digest matches; null on either side gives false.
		return encrypted != null && password != null && createPassword(password).equalsIgnoreCase(encrypted);
	}
}
