/*
 * Abstract service through which a module reports its languages, config and attributes, and hands
 * out a Local for a given user and language.
 */
package com.drariria.i18n;

import com.evdedex.core.KingleService;

import org.w3c.dom.Element;

/**
 * 國際化模塊Service類
 */
public abstract class I18NService extends KingleService {

	/**
	 * 獲取模塊的開發語言
	 */
	abstract public String getDevelopLanguage();

	/**
	 * 獲取模塊的默認語言
	 */
	abstract public String getDefaultLanguage();

	abstract public Element getConfig();

	/**
	 * 獲取當前模塊所支持的所有語言
	 */
	abstract public Local[] getSupportLanguages();

	/**
	 * 獲取項目的屬性
	 */
	abstract public String getAttribute(String key);

	abstract public Local getLocal(String user, String language);

	abstract public void restart();

	/**
	 * Does nothing here unless a subclass overrides it.
	 */
	public void setLocal(String user, Local user_local){
		
	}
}
