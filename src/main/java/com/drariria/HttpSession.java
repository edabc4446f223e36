/*
 * Thin wrapper over a servlet session: the user_id attribute is read once at construction into
 * uid, with "-1" when absent, and the other methods pass through to the session's attributes.
 */
package com.drariria;

public class HttpSession {
	javax.servlet.http.HttpSession session;
	public final String uid;

	public HttpSession(javax.servlet.http.HttpSession session) {
		this.session = session;
		String id = (String) session.getAttribute("user_id");
		if (id == null) {
			this.uid = "-1";
		} else
			this.uid = id;
	}

	public String getString(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	public Object get(String name) {
		return this.session.getAttribute(name);
	}

	public void set(String name, Object value) {
		this.session.setAttribute(name, value);
	}

	public void remove(String name) {
		this.session.removeAttribute(name);
	}
}
