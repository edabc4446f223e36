/*
 * Holds one user's or language's regional settings and turns text, numbers, currency amounts and
 * dates into that locale's form. setAttributes must run first, because it fills the locale, time
 * zone, currency, unit system, number formatters and up to six date patterns that the other
 * methods read. Text goes through the Translator given to setTranslator. Dates are parsed with a
 * fixed pattern in the JVM default zone and reformatted in one of the six configured patterns, and
 * reTranslate does the reverse. Date formatters are built lazily in nine slots, and toJSONString
 * caches its output after the first call.
 */
package com.drariria.i18n.runtime;

import com.drariria.KingleServlet;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.i18n.Localizable;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class BaseLocal implements Local {
	private static final long serialVersionUID = 1L;
	protected Translator translator;
	protected String localeString, unitSystem;
	protected Locale locale;
	protected String json;
	protected TimeZone timeZone;
	protected Currency currency;
	protected NumberFormat numberFormat,currencyFormat;
	
	/**
	 * Date patterns indexed 0..5 in the order of args[4..9] in setAttributes; the entries stay
	 * null when fewer than ten attributes are given.
	 */
	String[] dateFormat = new String[6];
	/**
	 * Lazily built formatters: slots 0..5 use the matching dateFormat pattern with this locale and
	 * time zone, and slots 6..8 hold the fixed parsers from getStanderdParser.
	 */
	LocalDateFormat[] dateFormatter = new LocalDateFormat[9];

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public TimeZone getTimeZone() {
		return timeZone;
	}

	@Override
	public Currency getCurrency() {
		return currency;
	}

	/**
	 * key:locale,timezone,currency,unitSystem,dateLong,dateShort,timeLong,timeShort,dateTimeLong,dateTimeShort
	 */
	@Override
	public void setAttributes(String[] args) {		
		// args needs at least four entries; the locale string is also kept verbatim for toString
		// and toJSONString.
		locale = I18n.toLocale( args[0] );
		localeString = args[0];
		timeZone = TimeZone.getTimeZone(args[1]);
		currency = Currency.getInstance(args[2]);
		unitSystem = args[3];
		numberFormat = NumberFormat.getInstance(locale);
		currencyFormat = NumberFormat.getCurrencyInstance(locale);
		// Date patterns are copied only when all ten attributes are present: a ten-entry array
		// moves args[4..9] into dateFormat[0..5], and shorter arrays leave those slots null.
		if( args.length>9 )
			System.arraycopy( args, 4, dateFormat, 0, 6 );
	}

	@Override
	public String trans(String toBeTranslate) {
		return translator.trans(toBeTranslate);
	}

	@Override
	public String trans(int toBeTranslate) {
		return numberFormat.format(toBeTranslate);
	}

	@Override
	public String trans(float toBeTranslate) {
		return numberFormat.format(toBeTranslate);
	}

	@Override
	public String trans(double toBeTranslate) {
		return numberFormat.format(toBeTranslate);
	}

	@Override
	public String transCurrency(int toBeTranslate) {
		return currencyFormat.format(toBeTranslate);
	}

	@Override
	public String transCurrency(float toBeTranslate) {
		return currencyFormat.format(toBeTranslate);
	}

	@Override
	public String transCurrency(double toBeTranslate) {
		return currencyFormat.format(toBeTranslate);
	}

	@Override
	public void appendLanguageDict(Param param, Localizable obj, JSONPart json) {
		json.join("i18n",obj.localize(param,translator,json));	
	}

	@Override
	public Translator getTranslator() {
		return translator;
	}

	@Override
	public Translator getTranslator(Class<?> c) {
		// The ternary covers only the suffix, so a direct subclass of KingleServlet gets the uri
		// "jcp:" alone, and any other class gets "java:" plus its package (a class in package a.b
		// yields "java:a.b"); param is passed as null.
		return this.getTranslator(null, c.getSuperclass()==KingleServlet.class?
				"jcp:":"java:"+c.getPackage().getName());
	}

	@Override
	public void setTranslator(Translator t) {
		this.translator = t;
	}

	@Override
	public SimpleDateFormat getDateFormater(int format) {		
		// Double-checked creation: the outer test skips the lock once a slot is filled, and the
		// inner test stops two threads that both saw null from building the formatter twice.
		if( dateFormatter[format]==null )
			synchronized ( dateFormat[format] ) {
				if( dateFormatter[format]==null )
					dateFormatter[format] = new LocalDateFormat(dateFormat[ format ],
							locale, timeZone);
				else
					return dateFormatter[format].get();
			}
		return dateFormatter[format].get();
	}

	// the standard parsers use the slots 6..8 after the six configured formats
	private SimpleDateFormat getStanderdParser(String toBeTranslate) {
		// Picks the parser by trimmed length: 10 chars selects slot 6 (yyyy/MM/dd), 8 chars such
		// as "12:30:00" select slot 7 (HH:mm:ss), and any other length falls to slot 8 (yyyy/MM/dd
		// HH:mm:ss).
		int len = toBeTranslate.trim().length();	
		int format = len==10?6:(len==8?7:8);
		// These parsers use the JVM default locale and time zone, so trans reads its input in
		// server time and writes it in this Local's zone.
		if( dateFormatter[format]==null )
			synchronized ( dateFormat[ format-3 ] ) {
				if( dateFormatter[format]==null )
					dateFormatter[format] = new LocalDateFormat( 
							format==6?
							"yyyy/MM/dd":(
							format==7?"HH:mm:ss":
								"yyyy/MM/dd HH:mm:ss" ), 
							Locale.getDefault(), TimeZone.getDefault() );
				else
					return dateFormatter[format].get();
			}
		return dateFormatter[format].get();
	}

	@Override
	public String trans(String toBeTranslate, int dateFormat) {
		// Any failure, such as a bad slot index, an unparsable string or a missing pattern, is
		// swallowed, and the input comes back unchanged.
		String result = toBeTranslate;
		try{
			SimpleDateFormat df = this.getDateFormater(dateFormat);
			SimpleDateFormat parser = this.getStanderdParser(toBeTranslate);	
			result = df.format( parser.parse(toBeTranslate) );
		}catch( Exception e ){
		}
		return result;
	}

	@Override
	public String reTranslate(String toBeTranslate, int i) {
		String result = toBeTranslate;
		try{
			DateFormat df = this.getDateFormater(i);
			Date d = df.parse(toBeTranslate);
			FastDateFormat fdf = null;
			// Maps the user pattern slot to a standard output: slots 0..1 go to the date
			// formatter, 2..3 to the time formatter and 4 and up to the date-time formatter;
			// errors return the input unchanged.
			if( i<2 )
				fdf = standerdDateFormatter;
			else if( i<4 )
				fdf = standerdTimeFormatter;
			else 
				fdf =  standerdDateTimeFormatter;
			result = fdf.format(d);
		}catch( Exception e ){
		}
		return result;
	}

	@Override
	public String toString() {
		return localeString;
	}

	@Override
	public String getUnitSystem() {
		return unitSystem;
	}

	@Override
	public Comparator<?> getComparator() {
		// A new Collator is built on every call and orders strings by this locale's rules.
		return Collator.getInstance(locale);
	}

	@Override
	public String getDateFormat(int format) {
		return dateFormat[format];
	}

	@Override
	public String toJSONString() {
		// The JSON is built once and cached; later calls return the stored string.
		if (json==null){
			JSONPart config = new JSONPart(500);
			config.join("locale", this.localeString);
			config.join("timezone", this.timeZone.getID());
			config.join("currency", this.currency.getCurrencyCode());
			config.join("unitSystem", this.unitSystem);
			// Only the patterns that were set are written.
			if( dateFormat[0]!=null )
				config.join("dateLong", dateFormat[0]);
			if( dateFormat[1]!=null )
				config.join("dateShort", dateFormat[1]);
			if( dateFormat[2]!=null )
				config.join("timeShort", dateFormat[2]);
			if( dateFormat[3]!=null )
				config.join("timeLong", dateFormat[3]);			
			if( dateFormat[4]!=null )
				config.join("dateTimeLong", dateFormat[4]);
			if( dateFormat[5]!=null )
				config.join("dateTimeShort", dateFormat[5]);
			TimeZone t = TimeZone.getDefault();
			// timeoffset is this zone's raw offset minus the JVM default's, written as a sign plus
			// two-digit hours and minutes; a +8h zone on a UTC server gives m=480, h=8 and
			// "+0800". Raw offsets ignore daylight saving.
			if( timeZone.getID().equals(t.getID()) )
				config.join("timeoffset", "+0000");
			else{
				StringBuilder timeOffset = new StringBuilder(5);
				int m = (timeZone.getRawOffset() - t.getRawOffset() )/1000/60;
				int h = m/60;
				timeOffset.append( h<0?'-':'+' ).append( this.getDword(h) )
				.append( this.getDword( m%60 ) );						
				config.join("timeoffset", timeOffset);
			}
			json = config.toString();
		}
		return json;
	}
	
	/**
	 * Returns the absolute value padded to two digits, so -5 gives "05" and 30 gives "30"; the
	 * caller writes the sign separately.
	 */
	private String getDword( int abs )
	{
		if( abs<0 )
			abs = -abs;
		return abs<10?"0"+abs:String.valueOf(abs);
	}

	@Override
	public Translator getTranslator(Param param, String uri) {
		// A uri the translator has already recorded is not loaded again, so repeated calls cost
		// only a lookup.
		if (!translator.hasDictionary(uri))
			translator.loadDictionary(param, uri);
		return translator;
	}
	
	
}
