/*
 * Forwards two split overloads to Liferay's static StringUtil through one instance, built eagerly
 * at class load and returned by getInstance; the private constructor allows no other.
 */
package com.tallelio.util;

import com.liferay.portal.kernel.util.StringUtil;

/**
 * The utility class for the StringUtil class.
 * 
 * 
 * @see StringUtil
 */
public class StringUtil_IW {
	public static StringUtil_IW getInstance() {
		return _instance;
	}

	public String[] split(
		String s) {
		return StringUtil.split(s);
	}

	public String[] split(
		String s, String delimiter) {
		return StringUtil.split(s, delimiter);
	}

	private StringUtil_IW() {
	}

	private static StringUtil_IW _instance = new StringUtil_IW();
}
