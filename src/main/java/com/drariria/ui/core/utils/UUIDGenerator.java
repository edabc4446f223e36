/*
 * Produces random identifiers of 32 hex characters by removing the dashes from a random UUID.
 */
package com.drariria.ui.core.utils;

import java.io.Serializable;
import java.util.UUID;

/**
 * 随机字符串(32位十六进制UUID)生成器
 */
public class UUIDGenerator {

	/**
	 * 生成一个新的随机字符串，例如"3f2b9c0e5d7a4c1e9b8f0a6d2c4e1b7a"
	 */
	public Serializable generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
