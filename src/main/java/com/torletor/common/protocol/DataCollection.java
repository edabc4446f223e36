package com.torletor.common.protocol;

import java.util.Map;

/**
 * Keyed data: for each key a map of field names to values.
 */
public class DataCollection {
	private Map<String, Map<String, String>> entry;

	public DataCollection(Map<String, Map<String, String>> entry) {
		// The given map is kept itself, so later changes to it show through.
		this.entry = entry;
	}

	public Map<String, Map<String, String>> getEntry() {
		return entry;
	}
}
