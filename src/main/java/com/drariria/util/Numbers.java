/*
 * Parses trimmed strings into int, long and double, falling back to defaults for blank or
 * malformed input, and formats byte counts with binary units.
 */
package com.drariria.util;

/**
 * 数字转换工具
 */
public final class Numbers {

	/**
	 * 转换字符串为整数, 格式错误时抛出NumberFormatException
	 */
	public static final int toInt(String str) {
		// Unlike toInt(str, def), a null here throws NullPointerException.
		return Integer.parseInt(str.trim());
	}

	/**
	 * 转换字符串为整数, 空值或格式错误时返回默认值
	 */
	public static final int toInt(String str, int def) {
		try {
			return (str == null || str.trim().equals("")) ? def : Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static final long toLong(String str, long def) {
		try {
			return (str == null || str.trim().equals("")) ? def : Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static final double toDouble(String str, double def) {
		try {
			return (str == null || str.trim().equals("")) ? def : Double.parseDouble(str.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 字节数转换为可读的大小, 例如 268435456 为 "256MB"
	 */
	public static final String parseByteFormat(long size) {
		final String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int i = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives 1.5 KB, and
		// larger sizes stay in TB.
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		// Whole values print without decimals (256MB), others with two (1.50KB).
		String s = (value == Math.floor(value)) ? String.valueOf((long) value) : String.format("%.2f", value);
		return s + units[i];
	}
}
