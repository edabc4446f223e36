/*
 * Creates maps and XML documents; every map is a commons-collections FastHashMap, and any failure
 * parsing an XML file or string is rethrown as an unchecked KingleException wrapping the cause.
 */
package com.drariria.util;

import com.drariria.KingleException;
import org.apache.commons.collections.FastHashMap;

import electric.xml.Document;

import java.io.File;
import java.util.Map;

/**
 * 简单的对象工厂类
 *
 */
public final class Factory {
	
	/**
	 * A new FastHashMap starts in its synchronized slow mode until setFast(true) is called.
	 */
	public static final Map newHashMap(){
		return new FastHashMap();
	}
	
	public static final Map newHashMap(int initialCapacity){
		return new FastHashMap(initialCapacity);
	}
	
	/**
	 * 创建一个装载文件到内存的XML对象
	 *@param path
	 *@return Document
	 */
	public final static Document newDocument(String path){
		try{
			return new Document(new File(path));
		}catch(Throwable e){
			throw new KingleException("文档创建失败",e);
		}
	}
	
	/**
	 * 由字符串内容创建XML对象
	 *@param content
	 *@return Document
	 */
	public final static Document getDocument(String content){
		try{
			return new Document(content);
		}catch(Throwable e){
			throw new KingleException("文档创建失败",e);
		}
	}
		
}
