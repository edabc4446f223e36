/*
 * Builds lowercase initials. A Chinese character gives the first letter of its first pinyin
 * reading, and each run of letters or digits gives its first char, so "A1中b" becomes "azb".
 */
package com.drariria.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字拼音工具
 */
public final class pinyin {

	/**
	 * 取得拼音首字母(小写): 每个汉字取其拼音的首字母, 每个由字母或数字组成的词取其首字符。
	 * 例如 "是否" 为 "sf", "Yes" 为 "y"。
	 */
	public static String getPinYinHeadLowerChar(String str) {
		StringBuilder sb = new StringBuilder();
		boolean inWord = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] py = c > 127 ? PinyinHelper.toHanyuPinyinStringArray(c) : null;
			if (py != null && py.length > 0) {
				sb.append(py[0].charAt(0));
				inWord = false;
			} else if (Character.isLetterOrDigit(c)) {
				if (!inWord)
					sb.append(c);
				inWord = true;
			} else {
				inWord = false;
			}
		}
		return sb.toString().toLowerCase();
	}
}
