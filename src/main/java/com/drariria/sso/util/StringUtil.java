/*
 * Replaces substrings in a string, either only the first match or repeatedly until no match is
 * left; both methods return null for null input.
 */
package com.drariria.sso.util;

/*==============================================================================
 * 字符串工具集
 *==============================================================================
 */

public class StringUtil {

	/**
	 * Calls substituteOne until no match remains, so new matches formed by a replacement are also
	 * replaced: "aab" with "ab"→"b" becomes "ab", then "b".
	 */
	public static String substituteAll(String input,String oldPattern,String newPattern)
	{
		if(input==null) return null;

		// 循环直到替换完毕
		while(input.indexOf(oldPattern) != -1) {
			input = substituteOne(input, oldPattern, newPattern);
		}
		return input;
	}
	//-----------------------------------------------------------------

	public static String substituteOne (String input,String oldPattern,String newPattern)
	{
		if(input==null) return null;

		int begin=input.indexOf(oldPattern);              // 尝试在input中定位子串oldPattern
		if(begin==-1) return input;
		// For "hello" with "ll", begin is 2 and end is 4, so only characters 2 and 3 are replaced.
		int end=begin+oldPattern.length();
		return new StringBuffer(input).replace(begin,end,newPattern).toString();
	}

}
