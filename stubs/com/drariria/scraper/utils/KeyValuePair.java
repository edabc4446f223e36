package com.drariria.scraper.utils;

/**
 * Stand-in for Web-Harvest's KeyValuePair (the scraping engine is served by no registry).
 */
public class KeyValuePair<T> {
	private final String key;
	private final T value;

	public KeyValuePair(String key, T value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public T getValue() {
		return value;
	}
}
