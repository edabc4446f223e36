/*
 * Holds the state shared by every dictionary kind: a locale, a full name of the form prefix:name,
 * and a loaded flag that subclasses set in load and check to skip repeat loads. getDict picks the
 * subclass from the prefix. listCommonDicts builds two table dictionaries through it. reload
 * clears the flag, loads again and hands the dictionary to the locale's translator.
 */
package com.drariria.i18n.runtime.dict;

import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.utils.Param;

import java.util.ArrayList;

/**
 * 国际化字典的抽象基类，该基类将为子类定义很多公用操作。<br>
 * 定义了字典的名称，类型。及其各种操作（清除，赋值，重载，加载等）。<br>
 * 其需要子类实现的操作有文件获取，字典构造，赋值等。<br>
 * 如需增加其他类型的字典，可继承该基类，并且声明该类型，
 * 并在com.drariria.i18n.runtime.dict.Dictionary#getDict(String, String)
 * 中增加示例化。
 * 
 */
public abstract class Dictionary implements I18nDict {

	protected String name;
	protected String locale;
	protected boolean loaded = false;
	public static ArrayList<Class<Dictionary>> types = new ArrayList() ;
	/**
	 * 字典类的构造函数
	 * @param locale 当前国际化字典的书写语系
	 * @param name 字典名称
	 */
	public Dictionary(String locale,String name) {
		this.name = name ;
		this.locale = locale ;
	}

	@Override
	public String getLocale() {
		return this.locale;
	}
 
	@Override
	public String getType() {
		// Text before the first colon: "table:plat.SYS_TOP.TOP_TITLE" gives "table", while a name
		// without a colon makes substring(0, -1) throw.
		return name.substring( 0 , name.indexOf( ":" ) ) ;
	}

	@Override
	public String getName() {
		// With no colon indexOf gives -1, so the whole name is returned.
		return name.substring( name.indexOf( ":" ) + 1 );
	}
	
	@Override
	public boolean isLoaded() {
		return loaded;
	}
	
	@Override
	public void reload( Param param ){
		// Must be cleared first, or load would return at once on its loaded check.
		this.loaded = false ;
		this.load( param ) ;
		
		Local loc = I18n.getSystemLocal( locale ) ; 
		Translator trans = loc.getTranslator() ;
		trans.reLoadDictionary( this ) ;
	}
	
	/** 
	 * 获得本地的常用基础字典
	 */
	public static I18nDict[] listCommonDicts( String locale ) {
		String[] tableMap = {"table:plat.SYS_TOP.TOP_TITLE","table:plat.SYS_APPLICATION.APP_TITLE"};
		I18nDict[] dicts = new I18nDict[tableMap.length];
		for ( int i = 0 ; i < dicts.length ; i ++ ) {
			dicts[i] = getDict( locale , tableMap[i] ) ;
		}
		return dicts ;
	}
	
	/** 
	 * 获得一个字典
	 * @param locale 语系
	 * @param dictionaryName 字典名称
	 */
	public static I18nDict getDict( String locale , String dictionaryName ) {
		I18nDict dict = null ;
		int pos = dictionaryName.indexOf( ':' ) ;
		// A name without a colon, or with a prefix other than the four exact lowercase ones,
		// leaves dict null.
		if ( pos != -1 ) {
			String prefix = dictionaryName.substring( 0 , pos ) ;
			if( prefix.equals( "table" ) ){
				dict = new TableDictionary( locale , dictionaryName ) ;
			} else if ( prefix.equals( "java" ) ) {
				dict = new JavaDictionary( locale , dictionaryName ) ;
			} else if ( prefix.equals( "jcp" ) ) {
				dict = new JcpDictionary( locale , dictionaryName ) ;
			} else if ( prefix.equals( "js" ) ) {
				dict = new JsDictionary( locale , dictionaryName ) ;
			}			
		}
		return dict ;
	}
}
