/*
 * JDBC helpers for looking up type codes by name, reading a result set into a string table and
 * printing parameter arrays.
 */
package com.evdedex.sql;

import com.evdedex.EasyConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public final class SQLUtils {

	/**
	 * Uses the position in EasyConnection.TYPE_TO_NAME as the type code, skipping index 0 and
	 * comparing with the upper-cased name; unknown or null names give Types.NULL.
	 */
	public static int getBaseType(String name) {
		if (name != null) {
			for (int i = 1; i < EasyConnection.TYPE_TO_NAME.length; i++) {
				if (EasyConnection.TYPE_TO_NAME[i].equals(name.toUpperCase())) {
					return i;
				}
			}
			return Types.NULL;
		} else {
			return Types.NULL;
		}
	}

	/**
	 * count is only the starting capacity: when full it grows to count*3/2+1 (10 becomes 16, 0
	 * becomes 1), and the result is trimmed to the rows read; null columns become empty strings.
	 */
	static String[][] getStringData(ResultSet rs, int count, int width) throws SQLException {
		String[][] data = new String[count][width];
		String str;
		String[][] oldData;
		int size = 0;
		while (rs.next()) {
			if (size == count) {
				count = count * 3 / 2 + 1;
				oldData = data;
				data = new String[count][width];
				System.arraycopy(oldData, 0, data, 0, size);
			}
			for (int i = 0; i < width; i++) {
				str = rs.getString(i + 1);
				data[size][i] = str == null ? "" : str;
			}
			size++;
		}
		if (size == data.length)
			return data;
		String[][] re = new String[size][width];
		System.arraycopy(data, 0, re, 0, size);
		return re;
	}

	/**
	 * Joins values with commas and expands nested arrays recursively; a nested array found past
	 * index 30 ends the output right after its comma.
	 */
	public static String getParamString(Object[] arr) {
		if (arr == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			if (i != 0)
				sb.append(',');
			if (arr[i] instanceof Object[]) {
				if (i > 30)
					break;
				sb.append(getParamString((Object[]) arr[i]));
			} else {
				sb.append(arr[i]);
			}
		}
		return sb.toString();
	}
}
