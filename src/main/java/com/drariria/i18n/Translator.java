/*
 * Declares what a Local's translator offers: translating strings, loading or reloading
 * dictionaries, checking which dictionaries exist or are defined, exposing the dictionary map, and
 * pre-translating a path's content into a writer.
 */
package com.drariria.i18n;

import com.drariria.i18n.runtime.dict.I18nDict;
import com.drariria.ui.core.utils.Param;

import java.io.PrintWriter;
import java.util.Map;

/**
 * 翻译接口
 */
public interface Translator {
	public String getLocaleString();
	
	public String trans(String s);

	void loadDictionary(Param param, String path);

	public void reLoadDictionary(I18nDict dict);

	public boolean hasDictionary(String name);
	
	public boolean hasDefineDictionary(Param param, String name);

	public Map<String, String> getDicts();

	/**
	 * 为jcp进行提前翻译
	 */
	public void JcpTrans(String path, PrintWriter pw);

}
