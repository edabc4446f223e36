package com.drariria.database.util;

import org.json.JSONObject;

/**
 * Error of the table designer and the metadata loader whose message is meant for the user; the
 * pages print it with toJSONString.
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseException(String msg) {
		super(msg);
	}

	public BaseException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * The answer a page prints for a failed request: {"success":false,"message":"..."}.
	 */
	public String toJSONString() {
		JSONObject js = new JSONObject();
		js.put("success", false);
		// A null message becomes an empty string, so the page always gets a message field.
		js.put("message", getMessage() == null ? "" : getMessage());
		return js.toString();
	}
}
