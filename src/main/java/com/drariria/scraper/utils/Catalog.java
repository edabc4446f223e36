/*
 * HashMap that turns each key into its trimmed toString form before put, get and containsKey, so "
 * a " and "a" share one entry.
 */
package com.drariria.scraper.utils;

import java.util.HashMap;

public class Catalog extends HashMap{
	private String getStringKey(Object key){
		return (key==null ? null : key.toString().trim());
	}
	public Object put(Object key, Object value){
		return super.put(getStringKey(key), value);
	}
	public Object get(Object key){
		return super.get(getStringKey(key));
	}
	public boolean containsKey(Object key){
		return super.containsKey(getStringKey(key));
	}
}
