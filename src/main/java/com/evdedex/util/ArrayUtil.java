/*
 * Static helpers for arrays and lists: emptiness checks, joining, element-wise conversion from
 * strings, moving one list element, and picking a column from rows.
 */
package com.evdedex.util;

import java.lang.reflect.Array;
import java.util.List;

public final class ArrayUtil {

	/**
	 * An array is empty when it is null or zero-length, or when every element is itself an empty
	 * Object[] checked recursively; so {{}, {}} is empty but {null} is not.
	 */
	public static boolean isEmpty(Object[] a) {
		if (a == null || a.length == 0)
			return true;
		for (int i = 0; i < a.length; i++) {
			if (a[i] == null || !(a[i] instanceof Object[]) || !isEmpty((Object[]) a[i]))
				return false;
		}
		return true;
	}

	public static boolean isNull(Object[] a) {
		if (a == null || a.length == 0)
			return true;
		return false;
	}

	public static final Object[] contact(Object[] a, Object[] b) {
		// The result takes its element type from a, so b's elements must fit that type; joining
		// {1,2} with {3} gives {1,2,3}.
		Object[] re = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, re, 0, a.length);
		System.arraycopy(b, 0, re, a.length, b.length);
		return re;
	}

	public static final String[] contact(String[] a, String[] b) {
		String[] re = (String[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, re, 0, a.length);
		System.arraycopy(b, 0, re, a.length, b.length);
		return re;
	}

	/**
	 * Each element must be a String; if any element fails to parse, the whole result is null
	 * rather than a partial array.
	 */
	public static final float[] toFloatArray(Object[] obj) {
		int len = obj.length;
		float[] re = new float[len];
		try {
			for (int i = 0; i < len; i++)
				re[i] = Float.parseFloat((String) obj[i]);
		} catch (NumberFormatException e) {
			re = null;
		}
		return re;
	}

	public static final double[] toDoubleArray(Object[] obj) {
		int len = obj.length;
		double[] re = new double[len];
		try {
			for (int i = 0; i < len; i++)
				re[i] = Double.parseDouble((String) obj[i]);
		} catch (NumberFormatException e) {
			re = null;
		}
		return re;
	}

	public static final int[] toIntArray(String[] obj) {
		int[] arr = new int[obj.length];
		try {
			for (int i = 0; i < arr.length; i++)
				arr[i] = Integer.parseInt(obj[i]);
		} catch (NumberFormatException e) {
			arr = null;
		}
		return arr;
	}

	public static final String[] toStringArray(Object[] obj) {
		String[] arr = new String[obj.length];
		for (int i = 0; i < arr.length; i++) {
			if (obj[i] == null)
				arr[i] = "";
			else
				arr[i] = obj[i].toString();
		}
		return arr;
	}

	public static final Object[] cloneArray(Object[] src, Object[] dis) {
		System.arraycopy(src, 0, dis, 0, src.length);
		return dis;
	}

	/**
	 * A negative des counts from the end, and a des past the end is clamped to the last index; the
	 * elements between the two positions shift by one. For example, moving index 0 to -1 in
	 * [a,b,c] gives [b,c,a].
	 */
	public static final <T> void moveTo(List<T> list, int src, int des) {
		int len = list.size();
		T o = list.get(src);
		if (des < 0)
			des = len + des;
		if (des < 0 || len == 0)
			return;
		if (des >= len)
			des = len - 1;
		if (src < des) {
			for (int i = src; i < des; i++) {
				list.set(i, list.get(i + 1));
			}
			list.set(des, o);
		} else if (src > des) {
			for (int i = src; i > des; i--) {
				list.set(i, list.get(i - 1));
			}
			list.set(des, o);
		}
	}

	public static final String[] getColumn(String[][] obj, int index) {
		int size = obj.length;
		String[] re = new String[size];
		for (int i = 0; i < size; i++) {
			re[i] = obj[i][index];
		}
		return re;
	}
}
