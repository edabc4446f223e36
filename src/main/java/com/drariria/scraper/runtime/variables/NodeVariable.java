/*
 * Wraps any object, or null, as a Variable: byte arrays are decoded as text or returned as raw
 * bytes, other objects go through their toString, and null reads as an empty string or an empty
 * byte array.
 */
package com.drariria.scraper.runtime.variables;

import com.drariria.scraper.exception.VariableException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NodeVariable extends Variable {

	private Object data;

	/**
	 * Constructor - creates object from the specified data.
	 * @param data
	 */
	public NodeVariable(Object data) {
		this.data = data;
	}

	public String toString() {
		if (data == null) {
			return "";
		} else {
			if (data instanceof byte[]) {
				// Decoding uses the platform default charset.
				return new String((byte[]) data);
			} else {
				return data.toString();
			}
		}
	}

	public String toString(String charset) {
		if (data == null) {
			return "";
		} else {
			if (data instanceof byte[]) {
				try {
					return new String((byte[]) data, charset);
				} catch (UnsupportedEncodingException e) {
					throw new VariableException(e);
				}
			} else {
				return data.toString();
			}
		}
	}

	public byte[] toBinary() {
		if (data == null) {
			return new byte[0];
		} else {
			if (data instanceof byte[]) {
				return (byte[]) data;
			} else {
				return data.toString().getBytes();
			}
		}
	}

	public byte[] toBinary(String charset) {
		// Byte arrays and null fall back to toBinary, so raw bytes come back unchanged whatever
		// charset is named; a null charset does the same for text.
		if (charset != null && data != null && !(data instanceof byte[])) {
			try {
				return data.toString().getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				throw new VariableException(e);
			}
		} else {
			return toBinary();
		}
	}

	public List toList() {
		List list = new ArrayList();
		if (!isEmpty()) {
			list.add(this);
		}
		return list;
	}

	public boolean isEmpty() {
		// Data whose text is empty also counts as empty, so toList then returns an empty list.
		return data == null || "".equals(this.toString());
	}

	public Object getWrappedObject() {
		return data;
	}
}
