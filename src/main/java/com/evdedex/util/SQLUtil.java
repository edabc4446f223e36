/*
 * Formats times as strings for SQL use; every overload ends in the Timestamp version, and a null
 * Date becomes time 0.
 */
package com.evdedex.util;

import java.sql.Timestamp;
import java.util.Date;

public final class SQLUtil {
	public static final int USER_ID = 0;
	public static final int ELEMENT_ID = 1;
	
	private SQLUtil() {
	}

	public static String getTime() {
		return getTime(CacheTimer.getTimestamp());
	}

	public static String getTime(long _timestamp) {
		return getTime(new Timestamp(_timestamp));
	}

	public static String getTime(Date _timestamp) {
		if (_timestamp == null)
			return getTime(0L);
		return getTime(_timestamp.getTime());
	}

	public static String getTime(Timestamp _timestamp) {
		// Keeps the first 19 characters of Timestamp's yyyy-mm-dd hh:mm:ss.fffffffff form, which
		// drops the fractional seconds.
		return _timestamp.toString().substring(0, 19);
	}
}
