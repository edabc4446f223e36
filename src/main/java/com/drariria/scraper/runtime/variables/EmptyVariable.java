package com.drariria.scraper.runtime.variables;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared value with no content: "", zero-length bytes, an empty list, and always empty.
 */
public class EmptyVariable extends Variable {

	/**
	 * Instance of empty variable that can be used in the program.
	 */
	public final static EmptyVariable INSTANCE = new EmptyVariable();

	/**
	 * Object that this variable represents.
	 */
	public final static String EMPTY_VALUE_OBJECT = "";

	/**
	   * Returns type of this variable.
	   * @return Type of this variable
	   */
	public String getType() {
	  return Types.TYPE_EMPTY;
	}

	public String toString() {
		return EMPTY_VALUE_OBJECT;
	}

	public String toString(String charset) {
		return toString();
	}

	public byte[] toBinary() {
		// A new array or list is returned on each call, so changing one does not affect other
		// users of INSTANCE.
		return new byte[0];
	}

	public byte[] toBinary(String charset) {
		return toBinary();
	}

	public List toList() {
		return new ArrayList();
	}

	public String toXml() {
		return EMPTY_VALUE_OBJECT;
	}

	public boolean isEmpty() {
		return true;
	}

	/**
	 * The wrapped object is "" rather than null. toBoolean therefore yields false, and toInt
	 * throws NumberFormatException.
	 */
	public Object getWrappedObject() {
		return EMPTY_VALUE_OBJECT;
	}
}
