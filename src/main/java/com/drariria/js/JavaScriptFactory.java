package com.drariria.js;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * js编译工厂(单例模式),默认支持同步
 */
public class JavaScriptFactory{
	public static JavaScriptFactory instance = null;
	private final HashMap javaScriptCache = new HashMap();
	private final Object lock = new Object();

	public static synchronized JavaScriptFactory getInstance() {
		if (instance == null)
			instance = new JavaScriptFactory();
		return instance;
	}

	private JavaScriptFactory() {
		super();
	}

	/**
	 * 使用JavaScript标示获得JavaScript实例
	 * 
	 * @return JavaScript
	 */
	public JavaScript getJavaScript(String javaScriptId,
			HashSet<String> libSet, Hashtable<String, StringBuffer> libHash) {
		// First read on a plain HashMap under the lock, followed by a locked recheck before
		// creating.
		JavaScript javaScript;
		synchronized (this.lock) {
			javaScript = (JavaScript) this.javaScriptCache
					.get(javaScriptId);
		}
		if (javaScript != null)
			return javaScript;
		synchronized (this.lock) {
			javaScript = (JavaScript) this.javaScriptCache.get(javaScriptId);
			if (javaScript != null)
				return javaScript;
			// 没找到缓存，则新建
			javaScript = new JavaScript(javaScriptId, libSet, libHash);
			// A name already in the given set is not read and keeps empty content: not cached.
			if (javaScript.getLibs().get(javaScriptId) == javaScript.getContent())
				this.javaScriptCache.put(javaScriptId, javaScript);
			return javaScript;
		}
	}

	/**
	 * 使用标示获得JavaScript实例
	 * 
	 * @param javaScriptId
	 * @return JavaScript
	 */
	public JavaScript getJavaScript(String javaScriptId) {
		// Fresh collections mean no libraries are shared with other loads.
		return getJavaScript(javaScriptId, new HashSet<String>(),
				new Hashtable<String, StringBuffer>());
	}

	/**
	 * 根据javaScriptId从缓存移除JavaScript
	 * 
	 * @param javaScriptId
	 */
	public void remove(String javaScriptId) {
		synchronized (this.lock) {
			this.javaScriptCache.remove(javaScriptId);
		}
	}

	/**
	 * 清空缓存
	 */
	public void clear() {
		synchronized (this.lock) {
			if (!this.javaScriptCache.isEmpty())
				this.javaScriptCache.clear();
		}
	}
}
