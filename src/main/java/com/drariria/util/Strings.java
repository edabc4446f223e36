/*
 * Collects static string helpers: joining, hex encoding and SHA-1 digests, escaping for HTML and
 * SQL literals, filling marked keys from a map, splitting on a character, re-decoding between
 * charsets and defaulting blank values. The key methods scan a marker pair left to right; the
 * String-marker replaceKey throws KingleException on an unclosed marker, and both replaceKey forms
 * throw when a key is missing and no def is given. No state is kept between calls.
 */
package com.drariria.util;

import com.drariria.KingleException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;

public final class Strings {
	
	public static final String arrayJoin(Object[] arr,String limit){
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<arr.length;i++){
			if(i!=0)sb.append(limit);
			// append uses String.valueOf, so a null element appears as the text null.
			sb.append(arr[i]);
		}
		return sb.toString();
	}
	
	/**
	 * 转换字节数组为16进制字串
	 * @param b 字节数组
	 * @return 16进制字串
	 */
	public final static String byteToHex(byte[] b) {
		StringBuffer hs = new StringBuffer();
		String hex = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes ff; single
			// digits get a leading zero, as 10 becomes 0a.
			hex = (java.lang.Integer.toHexString(b[n] & 0XFF));
			if (hex.length() == 1) hs.append("0");
			hs.append(hex);
		}
		return hs.toString();
	}
	
	public final static String convertHTML(String input){
	    StringBuffer filtered = new StringBuffer(input.length());
	    char c;
	    for (int i = 0; i < input.length(); i++) {
	        c = input.charAt(i);
	        // Only <, >, double quote and & are replaced; every other character, single quote
	        // included, is copied unchanged.
	        if (c == '<') {
	            filtered.append("&lt;");
	        } else if (c == '>') {
	            filtered.append("&gt;");
	        } else if (c == '\"') {
	            filtered.append("&quot;");
	        } else if (c == '&') {
	            filtered.append("&amp;");
	        }else {
	            filtered.append(c);
	        }
	    }
	    return (filtered.toString());
	}
	
	public final static String convertSQL(String input){
		StringBuffer filtered = new StringBuffer(input.length());
		char c;
		for (int i = 0; i < input.length(); i++) {
			c = input.charAt(i);
			// Doubling each single quote keeps it inside a quoted SQL literal: O'Neil becomes
			// O''Neil.
			if (c == '\'') filtered.append("''");
			else filtered.append(c);
		}
		return (filtered.toString());
	}

    public final static String getSharOne(String str){
        MessageDigest md = null;
        try {
	        md = MessageDigest.getInstance("SHA-1");
        } catch (Exception ex) {}
        // getBytes uses the platform default charset, and the 20-byte digest comes back as 40 hex
        // characters.
        md.update(str.getBytes());
        return byteToHex(md.digest());
    }

	/**
	 * 必须有结束标签
	 */
	public static String replaceKey(String source, String startMark, String endMark, Map map) {
		return replaceKey(source, startMark, endMark, map, null);
	}
	/**
	 * 
	 * @param source 逐替换组 <<c>>
	 * @param startMark 开始标记 例: <<
	 * @param endMark 结束标记 例: >>
	 * @param map 源数据
	 * @param def 当无数据源可以替换时,是否使用默认值.默认null,抛出异常,否则使用对应值
	 */
	public static String replaceKey(String source, String startMark, String endMark, Map map, String def) {
		StringBuffer sb = new StringBuffer();
		int start = source.indexOf(startMark);
		int end = 0;
		final int startLen = startMark.length();
		final int endLen = endMark.length();
		while (start != -1) {
			// Text between keys is copied as is; for "Hi <<n>>!" with n mapped to Bo the result is
			// "Hi Bo!".
			sb.append(source.substring(end, start));
			end = (start += startLen);
			end = source.indexOf(endMark, end);
			if (end < 0) throw new KingleException("输入错误", "缺少(" + endMark + ")在" + source + "中");
			Object value = map.get(source.substring(start, end));
			if (value == null) {
				if (def == null) throw new KingleException("请输入参数", "给定[]中的值在表中不存在:" + source.substring(start, end));
				value = def;
			}
			sb.append(value);
			end += endLen;
			// The next search starts after the end mark, so end marks outside keys stay plain
			// text.
			start = source.indexOf(startMark, end);
		}
		sb.append(source.substring(end));
		return sb.toString();
	}
	
	/**
	 * 
	 * @param str 逐替换组
	 * @param start 开始标记
	 * @param end 结束标记
	 * @param map 源数据
	 */
	public static String replaceKey(String str, char start, char end, Map map) {
		return replaceKey(str, start, end, map, null);
	}
	/**
	 * 
	 * @param src 逐替换组
	 * @param start 开始标记
	 * @param end 结束标记
	 * @param map 源数据
	 */
	public static String replaceKey(String src, char start, char end, Map map,String def) {
		StringBuffer sb = new StringBuffer();
		char[] source = src.toCharArray();
		int len = source.length;
		for (int i = 0, j, size; i < len;) {
			for (; i < len; i++) {
				if (source[i] == start) {
					break;
				} else sb.append(source[i]);
			}
			// No start character left: the literals are already copied, so the loop ends.
			if (i >= len) break;
			i++;
			j = i;
			size = 0;
			for (; i < len; i++) {
				if (source[i] == end) break;
				size++;
			}
			// An unclosed key runs to the end of src and is still looked up, so "a[b" looks up b.
			i++;
			Object value = map.get(new String(source, j, size));
			if (value == null) {
				if (def == null) throw new KingleException("输入参数错误", "给定[]中的值在表中不存在:" + new String(source, j, size));
				value = def;
			}
			sb.append(value);
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @param src 检测组
	 * @param start 开始标记
	 * @param end 结束标记
	 */
	public static String getFirstKey(String src, char start, char end) {
		char[] source = src.toCharArray();
		int len = source.length;
		int i = 0;
		for(; i < len; i++) if(source[i] == start) break;
		i++;
		int j = i;
		int size = 0;
		for (; i < len; i++) {
			if (source[i] == end) break;
			size++;
		}
		// Null when no end character follows the first start character, which also covers a
		// missing start character.
		if(i >= len) return null;
		return new String(source, j, size);
	}
	/**
	 * 
	 * @param src 检测组
	 * @param start 开始标记
	 * @param end 结束标记
	 */
	public static String[] getKeys(String src, char start, char end) {
		ArrayList arrList=new ArrayList();
		char[] source = src.toCharArray();
		int len = source.length;
		for (int i = 0, j, size; i < len;) {
			for (; i < len; i++) {
				if (source[i] == start) break;
			}
			i++;
			j = i;
			size = 0;
			for (; i < len; i++) {
				if (source[i] == end) break;
				size++;
			}
			// The first key with no closing character ends the scan, and it is not returned.
			if(i >= len) break;
			i++;
			arrList.add(new String(source, j, size));
		}
		String[] arr=new String[arrList.size()];
		arrList.toArray(arr);
		return arr;
	}
	
	
	public static final String[] split(String base,char limit,int max){
		int len=0;
		for(int i=0,n=base.length();i<n;i++){
			if(base.charAt(i)==limit)len++;
		}
		if((++len)>max && max>0)len=max;
		String[] re=new String[len];
		int start=0;
		int p=0;
		for(int i=0,n=base.length();i<n;i++){
			if(p>=len-1)break;
			if(base.charAt(i)==limit){
				// Unlike Search.split, an empty inner piece becomes null here, so "a,,b" gives a,
				// null, b.
				if(start==i)re[p++]=null;
				else re[p++]=base.substring(start,i);
				start=i+1;
			}
		}
		if(start==base.length())
			re[p]=null;
		else re[p]=base.substring(start);
		return re;
	}
	
	public static final String[] split(String base,char limit){
		return split(base,limit,0);
	}
	
	public static final String[][] covertCharset(String[][] stringList,String charset1,String charset2){
		try{
			for(int i=0;i<stringList.length;i++){
				for(int j=0;j<stringList[i].length;j++){
					// Each non-null string is encoded in charset1 and the bytes decoded as
					// charset2, written back into the given array, which is also returned.
					if(stringList[i][j]!=null)stringList[i][j]=new String(stringList[i][j].getBytes(charset1),charset2);
				}
			}
		}catch(UnsupportedEncodingException e){
			throw new KingleException("类型转换错误",e);
		}
		return stringList;
	}
	
	public static boolean isNumeric(String str){
		// Matches any number of leading minus signs, digits, an optional dot and more digits:
		// "-3." matches, ".5" does not.
		return str.matches("-*\\d+\\.?\\d*");
	}
	
	public static final String[] covertCharset(String[] stringList,String charset1,String charset2){
		try{
			for(int i=0;i<stringList.length;i++){
				if(stringList[i]!=null)stringList[i]=new String(stringList[i].getBytes(charset1),charset2);
			}
		}catch(UnsupportedEncodingException e){
			throw new KingleException("类型转换错误",e);
		}
		return stringList;
	}

	public static final String covertCharset(String string,String charset1,String charset2){
		try{
			return new String(string.getBytes(charset1),charset2);
		}catch(UnsupportedEncodingException e){
			throw new KingleException("类型转换错误",e);
		}
	}

	public static final String getString(String str,String def){
		return (str==null||str.equals(""))?def:str;
	}

	public static final boolean getBoolean(String str,boolean def){
		// parseBoolean gives true only for true in any letter case, so yes or 1 give false.
		return (str==null||str.equals(""))?def:Boolean.parseBoolean(str.trim());
	}
}
