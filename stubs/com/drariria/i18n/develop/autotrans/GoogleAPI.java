package com.drariria.i18n.develop.autotrans;

import com.drariria.i18n.I18n;
import com.drariria.i18n.develop.LanguageManager;

/**
 * Stand-in for the Google translation web service (an outside service that is not reachable
 * here). It keeps every text as its own translation, so a new language starts with the develop
 * language's texts, to be translated by hand later. Rows are {from, text, translation}.
 */
public class GoogleAPI implements AutoTranslateMachine {

	public String translate(String text, String language, boolean ignoreParam) throws Exception {
		return translate(text, I18n.getDevelopLanguage(), language, ignoreParam);
	}

	public String[][] translate(String[] texts, String language, boolean ignoreParam) throws Exception {
		return translate(texts, I18n.getDevelopLanguage(), language, ignoreParam);
	}

	public String[][] translate(String[] text, String from, String to, boolean ignoreParam) throws Exception {
		String[][] ret = new String[text.length][];
		for (int i = 0; i < text.length; i++) {
			ret[i] = new String[] { from, text[i], translate(text[i], from, to, ignoreParam) };
		}
		return ret;
	}

	/**
	 * Returns the text untranslated, ignoring from, to and ignoreParam, unlike Google's
	 * translation service.
	 */
	public String translate(String text, String from, String to, boolean ignoreParam) throws Exception {
		return text;
	}

	public void initialize(LanguageManager manager) {
	}

	public void destroy(LanguageManager manager) {
	}

	public String getName() {
		return "google";
	}

	public String getVersion() {
		return "stand-in";
	}

	public boolean isSupport(String from, String to) {
		return true;
	}
}
