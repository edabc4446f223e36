/*
 * Turns an XML config element into an ordered rule list and answers, for a request URI and
 * session, which accept character applies. The constructor flattens each part element into
 * parallel arrays indexed by rule. mathAccept tries the rules in document order and returns the
 * accept character of the first one whose url-starts prefix matches and whose session test passes,
 * or else the element's default character.
 */
package com.evdedex.security;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HttpSimpleSecurity {

	/**
	 * Per rule, this holds the URL prefix, the session attribute name, and the text compared by
	 * operators 0 and 1; operators 2 and 3 compare against values instead.
	 */
	private final String[][] filterChan;
	private final int[] operators;
	private final char[] accepts;
	private final float[] values;
	private final char defaultAccept;

	public HttpSimpleSecurity(Element config) {
		this.defaultAccept = config.getAttribute("default").charAt(0);
		NodeList parts = config.getElementsByTagName("part");
		int len = parts.getLength();
		this.filterChan = new String[len][3];
		this.operators = new int[len];
		this.values = new float[len];
		this.accepts = new char[len];
		for (int i = 0; i < len; i++) {
			Element part = (Element) parts.item(i);
			filterChan[i][0] = part.getAttribute("url-starts");
			filterChan[i][1] = part.getAttribute("session-name");
			accepts[i] = part.getAttribute("accept").charAt(0);
			String value = part.getAttribute("session-value");
			int operator = 0;
			if (value == null) {
				value = "";
			} else if (value.startsWith("!")) {
				operator = 1;
			} else if (value.startsWith("<")) {
				operator = 2;
			} else if (value.startsWith(">")) {
				operator = 3;
			}
			operators[i] = operator;
			// A value with no operator prefix is kept as is; "!abc" keeps "abc".
			if (operator > 0 && value.length() > 1) {
				value = value.substring(1);
			} else if (operator > 0) {
				value = "";
			}
			// Example: "<18" gives operator 2 and values[i] = 18.0, and a non-numeric rest such as
			// "<x" throws NumberFormatException here. "!admin" gives operator 1 and stores "admin"
			// for string comparison.
			if (operator > 1) {
				values[i] = Float.parseFloat(value);
			} else {
				filterChan[i][2] = value;
			}
		}
	}

	public char mathAccept(final String uri, final HttpSession session) {
		for (int i = 0; i < operators.length; i++) {
			if (!uri.startsWith(filterChan[i][0])) {
				continue;
			}
			if (filterChan[i][1] == null) { // 不需要判断session
				return accepts[i];
			}
			String value = (String) session.getAttribute(filterChan[i][1]);
			if (checkValue(value, i)) {
				return accepts[i];
			}
		}
		return defaultAccept;
	}

	private boolean checkValue(String v, int i) {
		if (v == null) {
			v = "";
		}
		// Numeric tests never match a missing or empty attribute. "!admin" does match a missing
		// one, because null becomes "". A session value of 17 passes "<18".
		if (operators[i] > 1 && v.isEmpty()) {
			return false;
		}
		switch (operators[i]) {
			case 0:
				return v.equals(filterChan[i][2]);
			case 1:
				return !v.equals(filterChan[i][2]);
			case 2:
				// A non-numeric session value throws NumberFormatException rather than
				// returning false.
				if (Float.parseFloat(v) < values[i]) {
					return true;
				} else {
					return false;
				}
			case 3:
				if (Float.parseFloat(v) > values[i]) {
					return true;
				} else {
					return false;
				}
			default:
				return false;
		}
	}

}
