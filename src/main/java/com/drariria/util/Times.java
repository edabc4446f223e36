/*
 * Returns yyyy-mm-dd dates, the first ten characters of a Timestamp's text.
 */
package com.drariria.util;

import java.sql.Timestamp;

public final class Times {

	public static final String getDate(Timestamp time){
		return time.toString().substring(0,10);
	}
	
	public static final String getDate(){
		return CacheTimer.getTimestamp().toString().substring(0,10);
	}
}
