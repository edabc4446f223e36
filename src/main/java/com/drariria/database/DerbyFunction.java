package com.drariria.database;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * 
 * a set of methods simulating SQL Server style date conversion, keyed by
 * style number.
 */
public class DerbyFunction {

	/**
	 * This is a lazily filled shared static map. Initialisation is unsynchronised, so concurrent
	 * first calls may each build their own map.
	 */
	public static HashMap<Integer, String> dateMap = null;

	public static Date str2date(String value, int style) {
		
		SimpleDateFormat sf = null;

		if (dateMap == null) {
			initDateMap();
		}

		// unknown styles fall back to yyyy/MM/dd
		if (dateMap.containsKey(style) == false) {
			style = 111;
		}

		// A new SimpleDateFormat is made per call because instances are not thread safe. Patterns
		// use the default locale, so EEE and aa text depend on it.
		sf = new SimpleDateFormat(dateMap.get(style));

		long time = 0;
		try {
			time = sf.parse(value).getTime();
		} catch (Exception e) {
			// Unparseable input, including null, gives time 0, which is the epoch date, instead of
			// an error.
			time = 0;
		}

		// java.sql.Date keeps the full millisecond value here; time parts parsed by styles such as
		// 120 are not stripped.
		return new Date(time);
	}

	public static void initDateMap() {
		dateMap = new HashMap<>();

		// Standard Output ( Style N with 2 digit year )
		dateMap.put(0, "MMM dd yyyy hh:mmaa"); // Default for strings and
												// dates Default
		dateMap.put(1, "MM/dd/yy");
		dateMap.put(2, "yy.MM.dd");
		dateMap.put(3, "dd/MM/yy");
		dateMap.put(4, "dd.MM.yy");
		dateMap.put(5, "dd-MM-yy");
		dateMap.put(6, "dd MMM yy");
		dateMap.put(7, "MMM dd, yy");
		dateMap.put(8, "HH:mm:ss"); // Default for time Default
		dateMap.put(9, "MM-dd-yy");
		dateMap.put(10, "EEE dd yyyy hh:mmaa");
		dateMap.put(11, "yy/MM/dd");
		dateMap.put(12, "yyMMdd");
		dateMap.put(13, "dd MMM yyyy HH:mm:ss");
		dateMap.put(14, "HH:mm:ss");
		dateMap.put(15, "yyyy/MM/dd HH:mm:ss");

		// Extended Output
		dateMap.put(100, "MMM dd yyyy hh:mmaa");
		dateMap.put(101, "MM/dd/yyyy"); // U.S.
		dateMap.put(102, "yyyy.MM.dd"); // ANSI
		dateMap.put(103, "dd/MM/yyyy"); // British/French
		dateMap.put(104, "dd.MM.yyyy"); // German
		dateMap.put(105, "dd-MM-yyyy"); // Italian
		dateMap.put(106, "dd MMM yyyy");
		dateMap.put(107, "MMM dd, yyyy");
		dateMap.put(108, "HH:mm:ss");
		dateMap.put(109, "MMM dd yyyy hh:mm:ssaa");
		dateMap.put(110, "MM-dd-yyyy"); // USA
		dateMap.put(111, "yyyy/MM/dd"); // Japan
		dateMap.put(112, "yyyyMMdd"); // ISO
		dateMap.put(113, "yyyy/MM/dd HH:mm:ss");
		dateMap.put(114, "HH:mm:ss");
		dateMap.put(115, "yyyy/MM/dd HH:mm");
		dateMap.put(116, "yyyy/MM/ddHH:mm");
		dateMap.put(117, "yyyy/MM");
		dateMap.put(118, "yyyy");
		// Style 119 is absent, so it falls back to 111 like any other unknown style.
		dateMap.put(120, "yyyy-MM-dd HH:mm:ss"); // ODBC Canonical
	}

	public static String date2str(Date value, int style) {

		SimpleDateFormat sf;

		if (dateMap == null) {
			initDateMap();
		}

		if (dateMap.containsKey(style) == false) {
			style = 111;
		}

		sf = new java.text.SimpleDateFormat(dateMap.get(Integer.valueOf(style)));

		// A null value makes format throw.
		return sf.format(value);
	}
}
