/*
 * Reads the system clock in milliseconds through an overridable instance method.
 */
package com.drariria.util;

public class TimeSource{
	
	public long currentTimeMillis(){
		return System.currentTimeMillis();
	}
	
}
