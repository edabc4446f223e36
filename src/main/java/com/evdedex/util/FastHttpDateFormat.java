/*
 * Formats epoch milliseconds as an RFC 1123 date in UTC; for example, 0 gives Thu, 1 Jan 1970
 * 00:00:00 GMT.
 */
package com.evdedex.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * HTTP头中的日期格式(RFC 1123), 例如 "Tue, 15 Nov 1994 08:12:31 GMT"
 */
public final class FastHttpDateFormat {

	public static String getDate(long millis) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
	}
}
