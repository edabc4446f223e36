/*
 * Collects strings in insertion order and hands them out as a new array sized to the count.
 */
package com.drariria.util;

import java.util.ArrayList;

/**
 * 可增长的字符串数组
 */
public class StringArray {
	private final ArrayList<String> list = new ArrayList<String>();

	public void add(String s) {
		list.add(s);
	}

	public String[] toArray() {
		return list.toArray(new String[list.size()]);
	}
}
