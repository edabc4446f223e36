/*
 * Splits template strings around start and end tags into pieces where literals sit at even indexes
 * and keys at odd ones; getKeys keeps the odd pieces and replaceKey swaps them for map values
 * before joining. getNormalKeys and getVerseKeys collect keys directly, from the front and from
 * the back, and split cuts on one separator character. Methods are static and keep no state
 * between calls.
 */
package com.drariria.util;

import com.drariria.KingleException;

import java.util.ArrayList;
import java.util.Map;

public final class Search {

	public static String[] getKeys(String base,char startTag,char endTag){
		String[] pieces=splitKey(base,startTag,endTag);
		// For "a{b}c" with '{' and '}' the pieces are a, b, c, so pieces.length/2 gives one key,
		// b.
		String[] keys=new String[pieces.length/2];
		for(int i=0;i<keys.length;i++)
			keys[i]=pieces[i*2+1];
		return keys;
	}
	
	public static String[] getKeys(String base,String startTag,String endTag){
		return getKeys(base,startTag,endTag,null);
	}
	
	private static final Object NONE=new Object();
	public static String[] getKeys(String base,String startTag,String endTag,String jump){
		String[] pieces=splitKey(base,startTag,endTag,jump);
		String[] keys=new String[pieces.length/2];
		for(int i=0;i<keys.length;i++)
			keys[i]=pieces[i*2+1];
		return keys;
	}
	
	@SuppressWarnings("unchecked")
	public static String replaceKey(String base,char startTag,char endTag,Map map){
		return replaceKey(base,startTag,endTag,map,null);
	}
	
	@SuppressWarnings("unchecked")
	public static String replaceKey(String base,char startTag,char endTag,Map map,String def){
		String[] arr=splitKey(base,startTag,endTag);
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<arr.length;i++){
			if(i%2==1){
				Object o=map.get(arr[i]);
				// def replaces a value only when the map returns null; otherwise the value's
				// toString is appended.
				if(o==null && def!=null)o=def;
				arr[i]=o.toString();
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static String replaceKey(String base,String startTag,String endTag,Map map){
		return replaceKey(base,startTag,endTag,map,null,null);
	}
	
	@SuppressWarnings("unchecked")
	public static String replaceKey(String base,String startTag,String endTag,Map map,String def){
		return replaceKey(base,startTag,endTag,map,def,null);
	}
	
	@SuppressWarnings("unchecked")
	public static String replaceKey(String base,String startTag,String endTag,Map map,String def,String jump){
		String[] arr=splitKey(base,startTag,endTag,jump);
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<arr.length;i++){
			if(i%2==1){
				Object o=map.get(arr[i]);
				if(o==null && def!=null)o=def;
				arr[i]=o.toString();
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Cuts at each occurrence of either character rather than at matched pairs, so "a{b}" gives a,
	 * b and an empty last piece.
	 */
	public static String[] splitKey(String base,char startTag,char endTag){
		ArrayList list=new ArrayList();
		char c;
		int start=0;
		int l=base.length();
		for(int i=0;i<l;i++){
			c=base.charAt(i);
			if(c==startTag || c==endTag){
				list.add(base.substring(start,i));
				start=i+1;
			}
		}
		list.add(base.substring(start,l));
		String[] re=new String[list.size()];
		list.toArray(re);
		return re;
	}

	public final static String[] splitKey(String base,String startTag,String endTag){
		return splitKey(base,startTag,endTag,null);
	}
	
	/**
	 * Returns null when no start tag occurs; a start tag without a later end tag stops the scan,
	 * so "a<b>c<d" with < and > yields only b.
	 */
	public final static String[] getNormalKeys(String base,String startTag,String endTag){
		int index=base.indexOf(startTag);
		if(index==-1)return null;
		ArrayList<String> list=new ArrayList();
		final int sLen=startTag.length();
		final int eLen=endTag.length();
		int start=0;
		boolean isKey=false;
		for(;;){
			if(!isKey){
				isKey=true;
				start=index+sLen;
				index=base.indexOf(endTag,start);
				if(index==-1)break;
				list.add(base.substring(start,index));
			}else{
				isKey=false;
				start=index+eLen;
				index=base.indexOf(startTag,start);
			}
			if(index==-1)break;
		}
		String[] arr=new String[list.size()];
		list.toArray(arr);
		return arr;
	}

	/**
	 * Scans backwards from the last end tag, so keys come out last first: "<a>x<b>" yields b then
	 * a; returns null when no end tag occurs.
	 */
	public final static String[] getVerseKeys(String base,String startTag,String endTag){
		int index=base.lastIndexOf(endTag);
		if(index==-1)return null;
		ArrayList<String> list=new ArrayList();
		final int sLen=startTag.length();
		int end=0;
		boolean isKey=false;
		for(;;){
			if(!isKey){
				isKey=true;
				end=index;
				base=base.substring(0,end);
				index=base.lastIndexOf(startTag);
				if(index==-1)break;
				list.add(base.substring(index+sLen,end));
			}else{
				isKey=false;
				end=index;
				base=base.substring(0,end);
				index=base.lastIndexOf(endTag);
			}
			if(index==-1)break;
		}
		String[] arr=new String[list.size()];
		list.toArray(arr);
		return arr;
	}

	/**
	 * Returns {base} when no start tag occurs; "x${a}y${b}z" with ${ and } yields x, a, y, b, z. A
	 * start tag with no end tag after it makes the rest of base the final piece.
	 */
	public final static String[] splitKey(String base,String startTag,String endTag,String jump){
		int index=base.indexOf(startTag);
		if(index==-1)return new String[]{base};
		ArrayList list=new ArrayList();
		int l=base.length();
		final int sLen=startTag.length();
		final int eLen=endTag.length();
		int jLen=0;
		if(jump!=null)jLen=jump.length();
		int jIndex;
		int start=0;
		boolean isKey=false;
		int num=0;
		for(;;){
			list.add(base.substring(start,index));
			if(!isKey){
				isKey=true;
				start=index+sLen;
				index=base.indexOf(endTag,start);
				if(index==-1)break;
				// Each jump found inside the key pushes its end to the next end tag: with [, ] and
				// jump [, "[a[0]]b" yields "", a[0], b.
				if(jLen!=0){
					jIndex=base.indexOf(jump,start);
					while(jIndex<index){
						if(jIndex==-1)break;
						jIndex=base.indexOf(jump,jIndex+jLen);
						index=base.indexOf(endTag,index+eLen);
						if(index==-1)throw new KingleException("字符串拆解出现错误! 缺少\"" + endTag + "\"\n参考值 : " + base);
					}
				}
			}else{
				isKey=false;
				start=index+eLen;
				index=base.indexOf(startTag,start);
			}
			if(index==-1)break;
		}
		list.add(base.substring(start));
		String[] arr=new String[list.size()];
		list.toArray(arr);
		return arr;
	}
	
	/**
	 * Length is the separator count plus one, capped at max when max is positive, and the last
	 * element keeps the rest of base; "a,b,c" with max 2 gives a and "b,c". Empty inner pieces
	 * become "" and an empty tail becomes null.
	 */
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
				if(start==i)re[p++]="";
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
}
