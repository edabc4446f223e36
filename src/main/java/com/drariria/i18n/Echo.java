/*
 * Holds locale settings filled in by setAttributes and passes all text through unchanged. Every
 * trans and transCurrency call returns its input, or String.valueOf of the number. Every
 * getTranslator variant returns the same DumbTranslator, which does no translating either.
 * setAttributes must run before toJSONString or toString give useful results.
 */
package com.drariria.i18n;

import com.drariria.i18n.runtime.dict.I18nDict;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Echo implements Local {
	private static final long serialVersionUID = 1L;
	private Locale locale;
	private TimeZone timeZone;
	private String localeString;
	private Currency currency;
	private String unitSystem;
	protected DumbTranslator dumb = new DumbTranslator();
	/**
	 * Six pattern slots are filled only by setAttributes, in the order dateLong, dateShort,
	 * timeShort, timeLong, dateTimeLong, dateTimeShort, as toJSONString names them. Null slots are
	 * left out of the JSON.
	 */
	String[] dateFormat = new String[6];
	/**
	 * Caches the result of toJSONString, which is built once and returned as is on later calls.
	 */
	String json = null;

	@Override
	public String toJSONString() {
		// timeZone and currency are dereferenced here, so setAttributes must have run first or
		// this throws a NullPointerException.
		if (this.json == null) {
			JSONPart config = new JSONPart(500);
			config.join("locale", this.localeString);
			config.join("timezone", this.timeZone.getID());
			config.join("currency", this.currency.getCurrencyCode());
			config.join("unitSystem", this.unitSystem);
			if (this.dateFormat[0] != null) {
				config.join("dateLong", this.dateFormat[0]);
			}
			if (this.dateFormat[1] != null) {
				config.join("dateShort", this.dateFormat[1]);
			}
			if (this.dateFormat[2] != null) {
				config.join("timeShort", this.dateFormat[2]);
			}
			if (this.dateFormat[3] != null) {
				config.join("timeLong", this.dateFormat[3]);
			}
			if (this.dateFormat[4] != null) {
				config.join("dateTimeLong", this.dateFormat[4]);
			}
			if (this.dateFormat[5] != null) {
				config.join("dateTimeShort", this.dateFormat[5]);
			}
			// The offset is always written as the fixed text +0000, whatever timeZone holds.
			config.join("timeoffset", "+0000");
			this.json = config.toString();
		}
		return this.json;
	}

	/**
	 * A translator that changes nothing: text is returned or printed unchanged, every dictionary
	 * is reported present, none as defined, and loading does nothing.
	 */
	private class DumbTranslator implements Translator {
		private String localString;

		@Override
		public String trans(String toBeTranslate) {
			return toBeTranslate;
		}

		@Override
		public void JcpTrans(String conten, PrintWriter pw) {
			pw.print(conten);
		}

		@Override
		public String getLocaleString() {
			return this.localString;
		}

		@Override
		public void reLoadDictionary(I18nDict dict) {
		}

		@Override
		public void loadDictionary(Param param, String dictionaryName) {
		}

		@Override
		public boolean hasDictionary(String dictionaryName) {
			return true;
		}

		@Override
		public Map<String, String> getDicts() {
			return new HashMap<String, String>();
		}

		@Override
		public boolean hasDefineDictionary(Param param, String dictionaryName) {
			return false;
		}
	}

	@Override
	public void appendLanguageDict(Param param, Localizable localizable, JSONPart json) {

	}

	@Override
	public Currency getCurrency() {
		return this.currency;
	}

	@Override
	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	@Override
	public Translator getTranslator() {
		return this.dumb;
	}

	@Override
	public String reTranslate(String toBeTranslate, int dateFormat) {
		return toBeTranslate;
	}

	@Override
	public void setAttributes(String[] args) {
		// args[0] is required; an empty array throws ArrayIndexOutOfBoundsException.
		this.localeString = args[0];
		this.locale = I18n.toLocale(args[0]);
		// Missing or null entries fall back to the JVM default time zone, the locale's currency,
		// and "metric". An unrecognised time zone ID yields GMT, as TimeZone.getTimeZone does.
		this.timeZone = args.length > 1 && args[1] != null ? TimeZone.getTimeZone(args[1]) : TimeZone.getDefault();
		this.currency = args.length > 2 && args[2] != null ? Currency.getInstance(args[2]) : Currency
				.getInstance(this.locale);
		this.unitSystem = (args.length > 3 && args[3] != null) ? args[3] : "metric";
		// Date patterns are copied only when all six are present. With a length of 10, args[4] to
		// args[9] go into slots 0 to 5. With a length of 9, none are copied and the slots keep
		// their previous values.
		if (args.length > 9) {
			System.arraycopy(args, 4, dateFormat, 0, 6);
		}
	}

	@Override
	public String trans(String toBeTranslate) {
		return toBeTranslate;
	}

	@Override
	public String trans(int toBeTranslate) {
		return String.valueOf(toBeTranslate);
	}

	@Override
	public String trans(float toBeTranslate) {
		return String.valueOf(toBeTranslate);
	}

	@Override
	public String trans(double toBeTranslate) {
		return String.valueOf(toBeTranslate);
	}

	@Override
	public String trans(String toBeTranslate, int dateFormat) {
		return toBeTranslate;
	}

	@Override
	public String transCurrency(int toBeTranslate) {
		return String.valueOf(toBeTranslate);
	}

	@Override
	public String transCurrency(float toBeTranslate) {
		return String.valueOf(toBeTranslate);
	}

	@Override
	public String transCurrency(double toBeTranslate) {
		return String.valueOf(toBeTranslate);
	}

	@Override
	public String getUnitSystem() {
		return this.unitSystem;
	}

	/**
	 * Returns a new comparator on each call that treats all objects as equal, so a stable sort
	 * keeps the input order.
	 */
	@Override
	public Comparator<?> getComparator() {
		return new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return 0;
			}
		};
	}

	@Override
	public void setTranslator(Translator t) {
	}

	@Override
	public String toString() {
		return this.localeString;
	}

	@Override
	public SimpleDateFormat getDateFormater(int format) {
		return null;
	}

	@Override
	public String getDateFormat(int dateFormat) {
		// The index must be 0 to 5; anything else throws ArrayIndexOutOfBoundsException.
		return this.dateFormat[dateFormat];
	}

	@Override
	public Translator getTranslator(Class<?> c) {
		return this.dumb;
	}

	@Override
	public Translator getTranslator(Param param, String url) {
		return this.dumb;
	}
}
