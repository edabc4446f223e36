/*
 * Orders JSON objects by their string member "a"; if reading it throws JSONException for either
 * object, the pair counts as equal.
 */
package com.drariria.util.json;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectComparator implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject o1, JSONObject o2) {
		try {
			return o1.getString("a").compareTo(o2.getString("a"));
		} catch (JSONException e) {
			return 0;
		}
	}

}
