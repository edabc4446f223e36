/*
 * Translates text for one locale by looking it up in a table filled from loaded dictionaries, and
 * returns the text itself when no entry exists. loadDictionary merges a dictionary's entries into
 * the table and records its name, so hasDictionary and hasDefineDictionary can skip repeat loads.
 */
package com.drariria.i18n.runtime;

import com.drariria.i18n.Translator;
import com.drariria.i18n.runtime.dict.Dictionary;
import com.drariria.i18n.runtime.dict.I18nDict;
import com.drariria.ui.core.utils.Param;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseTranslator implements Translator {
	private String LocaleString;
	private HashMap<String, String> referenceTable = null;
	/**
	 * Maps each dictionary name to the locale string for every load attempt; it is a concurrent
	 * map so hasDictionary can read it without the lock.
	 */
	private ConcurrentHashMap<String, String> dicts = null;

	public BaseTranslator(String LocaleString) {
		this.LocaleString = LocaleString;
		referenceTable = new HashMap<String, String>();
		dicts = new ConcurrentHashMap<String, String>();
	}

	@Override
	public String getLocaleString() {
		return LocaleString;
	}

	@Override
	public synchronized String trans(String toBeTranslate) {
		String result = referenceTable.get(toBeTranslate);
		return result == null ? toBeTranslate : result;
	}

	@Override
	public void JcpTrans(String conten, PrintWriter pw) {
	}

	@Override
	public synchronized void loadDictionary(Param param, String dictionaryName) {
		I18nDict dict = Dictionary.getDict(LocaleString, dictionaryName);		
		dict.load(param);
		if (dict.isLoaded())
			dict.copyTo(referenceTable);
		// The name is recorded even when the dictionary did not load, so hasDictionary reports it
		// and a failed load is not retried through that check.
		dicts.put(dictionaryName, LocaleString);
	}

	@Override
	public synchronized void reLoadDictionary(I18nDict dict) {
		dict.copyTo(referenceTable);
	}

	@Override
	public boolean hasDictionary(String dictionaryName) {
		return dicts.containsKey(dictionaryName);
	}

	@Override
	public Map<String, String> getDicts() {
		return dicts;
	}

	@Override
	public boolean hasDefineDictionary(Param param, String dictionaryName) {
		if (dicts.containsKey(dictionaryName))
			return true;
		I18nDict dict = Dictionary.getDict(LocaleString, dictionaryName);
		return dict.exists( param);
	}
}
