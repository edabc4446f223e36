package com.drariria.scraper.runtime.variables;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * All variable classes should be the subclasses of this class, since it
 * represents its behaviour.
 */
public abstract class Variable {

	public abstract byte[] toBinary();
	
	public abstract byte[] toBinary(String charset);
	
	public abstract String toString();
	
	public abstract String toString(String charset);
	
	public abstract List toList();
	
	public abstract boolean isEmpty();
	
	public abstract Object getWrappedObject();
	
	public boolean toBoolean() {
		Object wrappedObject = getWrappedObject();
		if (wrappedObject == null) {
			return false;
		} else if (wrappedObject instanceof Boolean) {
			return ((Boolean) wrappedObject).booleanValue();
		} else {
			// Only "true", "yes" or "1", in any case and after trimming, count as true, so " Yes "
			// gives true and "2" gives false.
			String strValue = toString().trim();
			
			return ("true".equalsIgnoreCase(strValue)
					|| "yes".equalsIgnoreCase(strValue)
					|| "1".equalsIgnoreCase(strValue));
		}
	}
	
	public int toInt() {
		Object wrappedObject = getWrappedObject();
		if (wrappedObject == null) {
			return 0;
		} else if (wrappedObject instanceof Number) {
			// Numbers are narrowed by intValue, so a wrapped 3.9 gives 3.
			return ((Number) wrappedObject).intValue();
		} else if (wrappedObject instanceof Boolean) {
			return ((Boolean) wrappedObject).booleanValue() ? 1 : 0;
		} else {
			// Text is trimmed then parsed, so " 42 " gives 42, while non-numeric text throws
			// NumberFormatException.
			return Integer.parseInt(toString().trim());
		}
	}
	
	public long toLong() {
		Object wrappedObject = getWrappedObject();
		if (wrappedObject == null) {
			return 0;
		} else if (wrappedObject instanceof Number) {
			return ((Number) wrappedObject).longValue();
		} else if (wrappedObject instanceof Boolean) {
			return ((Boolean) wrappedObject).booleanValue() ? 1L : 0L;
		} else {
			return Long.parseLong(toString().trim());
		}
	}
	
	public double toDouble() {
		Object wrappedObject = getWrappedObject();
		if (wrappedObject == null) {
			return 0;
		} else if (wrappedObject instanceof Number) {
			return ((Number) wrappedObject).doubleValue();
		} else if (wrappedObject instanceof Boolean) {
			return ((Boolean) wrappedObject).booleanValue() ? 1.0 : 0.0;
		} else {
			return Double.parseDouble(toString().trim());
		}
	}
	
	public Object[] toArray() {
		Object wrappedObject = getWrappedObject();
		if (wrappedObject == null) {
			return new Object[0];
		} else if (wrappedObject instanceof Object[]) {
			return (Object[]) wrappedObject;
		} else if (wrappedObject instanceof Collection) {
			Collection collection = (Collection) wrappedObject;
			
			// Collections are copied into a new array in iteration order, whereas an Object[] is
			// returned as is.
			Object[] result = new Object[collection.size()];
			int index = 0;
			
			Iterator iterator = collection.iterator();
			while (iterator.hasNext()) {
				result[index++] = iterator.next();
			}
			
			return result;
		} else {
			return new Object[] { wrappedObject };
		}
	}
}
