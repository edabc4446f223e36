package com.drariria.i18n.runtime;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One date pattern of a Local; SimpleDateFormat is not thread safe, so each thread gets its own
 * formatter for the pattern, locale and time zone.
 */
public class LocalDateFormat extends ThreadLocal<SimpleDateFormat> {
	private final String pattern;
	private final Locale locale;
	private final TimeZone timeZone;

	public LocalDateFormat(String pattern, Locale locale, TimeZone timeZone) {
		this.pattern = pattern;
		this.locale = locale;
		this.timeZone = timeZone;
	}

	@Override
	protected SimpleDateFormat initialValue() {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		sdf.setTimeZone(timeZone);
		return sdf;
	}
}
