/*
 * Forwards two getBoolean overloads to Liferay's static GetterUtil through one instance, built
 * eagerly at class load and returned by getInstance; the private constructor allows no other.
 */
package com.tallelio.util;

import com.liferay.portal.kernel.util.GetterUtil;

/**
 * The utility class for the GetterUtil class.
 * 
 * 
 * @see GetterUtil
 */
public class GetterUtil_IW {
	public static GetterUtil_IW getInstance() {
		return _instance;
	}

	public boolean getBoolean(
		String value) {
		return GetterUtil.getBoolean(value);
	}

	public boolean getBoolean(
		String value, boolean defaultValue) {
		return GetterUtil.getBoolean(value, defaultValue);
	}

	private GetterUtil_IW() {
	}

	private static GetterUtil_IW _instance = new GetterUtil_IW();
}
