/*
 * Adds, updates and removes locales for the platform and keeps a registry of automatic translation
 * machines, with a GoogleAPI machine registered as default. addLanguage copies a template row into
 * i18n_language, adds a locale column to i18n_index, then generates lang files under js_lib from
 * the default machine's translations. If a step fails, it undoes the earlier ones. removeLanguage
 * deletes the row, clears four dictionary kinds and deletes the lang files. Every public locale
 * change ends by calling I18n.getService().restart(), so a service must be loaded.
 */
package com.drariria.i18n.develop;

import com.drariria.Connection;
import com.drariria.database.PersistTable;
import com.drariria.i18n.I18n;
import com.drariria.i18n.develop.autotrans.AutoTranslateMachine;
import com.drariria.i18n.develop.autotrans.GoogleAPI;
import com.drariria.i18n.develop.dict.LanguageTableColumn;
import com.drariria.i18n.develop.dict.Updatable;
import com.drariria.i18n.develop.dict.UpdatableJavaDictionary;
import com.drariria.i18n.develop.dict.UpdatableJcpDictionary;
import com.drariria.i18n.develop.dict.UpdatableJsDictionary;
import com.drariria.i18n.develop.dict.UpdatableTableDictionary;
import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.ui.core.utils.Param;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LanguageManager {
	/**
	 * Read once at class load; every lang and Ext file path below is built from this directory.
	 */
	public final static String path=(String)KingleSystem.getProperty("js_lib");
	private HashMap<String, AutoTranslateMachine> map = new HashMap<String, AutoTranslateMachine>();
	private AutoTranslateMachine defaultMachine = null;

	private static LanguageManager instance = new LanguageManager();

	public static LanguageManager getInstance() {
		return instance;
	}

	private LanguageManager() {
		addTranlateMachine(new GoogleAPI(), true);
	}

	public AutoTranslateMachine getDefaultTranslateMachine() {
		return defaultMachine;
	}

	public AutoTranslateMachine getTranslateMachine(String name) {
		return map.get(name);
	}

	/**
	 * initialize runs before registration. A machine with an existing name replaces the map entry
	 * without destroying the old one, and the default changes only when isDefault is true.
	 */
	public void addTranlateMachine(AutoTranslateMachine atm, boolean isDefault) {
		atm.initialize(this);
		map.put(atm.getName(), atm);
		if (isDefault) {
			defaultMachine = atm;
		}
	}

	public void removeTranlateMachine(String name) {
		AutoTranslateMachine atm = map.remove(name);
		if (atm != null) {
			atm.destroy(this);
		}
	}

	/**
	 * Calls destroy on every machine but leaves them in the map.
	 */
	public void destroy() {
		for (Map.Entry<String, AutoTranslateMachine> e : map.entrySet()) {
			e.getValue().destroy(this);
		}
	}
	/**
	 * 增加一个语系
	 * @param param
	 * @param locale
	 * @throws Exception
	 */
	public void addLanguage(Param param, String locale) throws Exception {
		Connection conPlat = param.getConnection("plat");
		// Counts completed stages for the rollback in the catch block: 1 after the row insert, 2
		// after the column stage and 3 after the lang files.
		int step = 0;
		try {
			conPlat.exec("insert into $[plat].i18n_language(locale,  local_name, timezone, currency, unit_system,date_long,date_short,time_long,time_short,date_time_long,date_time_short) "
					+ "select  locale,  local_name, timezone, currency, unit_system,date_long,date_short,time_long,time_short,date_time_long,date_time_short from $[plat].i18n_template where locale=?",
					new String[] { locale });
			step++;

			try {
				/* 添加列数据 */
				PersistTable ptab = new PersistTable(conPlat.getType());
				String sql = ptab.addColumn("", "plat", "$[plat].i18n_index",
						new LanguageTableColumn(locale))[0];
				conPlat.exec(sql);
				step++;
			} catch (Exception e) {
				step++;
				// 列已经存在，无需重复增加，捕获异常，不做任何处理。
			}

			makeLangFile(param, locale);
			step++;
			//重新启动服务以加载新语系。
			I18n.getService().restart();
		} catch (Exception e) {
			/*步骤失败后要重新回滚执行*/
			if (step > 0) {
				conPlat.exec("delete from $[plat].i18n_language where locale=?",
						new String[] { locale });
			}
			if(step>1){
				UpdatableTableDictionary ut=new UpdatableTableDictionary(locale, "table:plat.i18n_language."+locale);
				ut.removeAllDictionary(param, locale);
			}
			if(step>2){
				deleteLangFile(param,locale);
			}
			throw e;
		}
	}

	/**
	 * 更新普通参数。
	 * 
	 * @param param
	 * @param locale
	 */
	public void updateLanguage(Param param, String locale) {
		Connection conPlat = param.getConnection("plat");
		conPlat.exec(
				"update $[plat].i18n_language set TIMEZONE=?, CURRENCY=?, UNIT_SYSTEM=?,date_long=?,date_short=?,time_long=?,time_short=?,date_time_long=?,date_time_short=?  where locale=?",
				new String[] { param.getString("timezone"),
						param.getString("currency"),
						param.getString("unitSystem"),
						param.getString("dateLong"),
						param.getString("dateShort"),
						param.getString("timeLong"),
						param.getString("timeShort"),
						param.getString("dateTimeLong"),
						param.getString("dateTimeShort"), locale });
		//语言要重新更新配置。
		I18n.getService().restart();
	}

	/**
	 * 删除单个语系功能。
	 * 
	 * @param param
	 * @param locale
	 */
	public void removeLanguage(Param param, String locale) {
		Connection conPlat = param.getConnection("plat");
		conPlat.exec("delete from $[plat].i18n_language where locale=?",
				new String[] { locale });

		// Each kind clears its own entries for the locale before the lang files are removed.
		Updatable[] types = {
				new UpdatableJavaDictionary(locale, ""),
				new UpdatableJcpDictionary(locale, ":"),
				new UpdatableJsDictionary(locale, ""),
				new UpdatableTableDictionary(locale, "table:plat.i18n_language."+locale),
		};
		
		for(Updatable dictType:types){
			dictType.removeAllDictionary(param, locale);
		}

		//lang数据
		deleteLangFile(param,locale);
		//冲洗数据。
		I18n.getService().restart();
	}

	/**
	 * The return values of delete are ignored, so absent files raise no error.
	 */
	protected void deleteLangFile(Param param, String locale) {
		File jss = new File(path + File.separator + "lang"
				+ File.separator + locale + ".jss");
		File js = new File(path + File.separator + "lang"
				+ File.separator + locale + ".js");
		jss.delete();
		js.delete();
	}

	/**
	 * 生成语系对应的语言文件
	 * 
	 * @throws Exception
	 */
	protected void makeLangFile(Param param, String locale) throws Exception {
		String apart=path+File.separator+"dev"+File.separator+"i18n"+File.separator+"aparts"+File.separator;
		String localePath=path+File.separator+"Ext"+File.separator+"locale"+File.separator+"ext-lang-";
		File localeFile=new File(localePath+locale+".js");
		// Falls back from the full-locale Ext file to the language-only one, for example
		// ext-lang-zh_CN.js to ext-lang-zh.js.
		if(!localeFile.exists()){
			localeFile=new File(localePath+locale.substring(0, 2)+".js");
		}
		
		File map=new File(apart+"map.jss");
		File tmp=File.createTempFile("I18n", "js");
		UpdatableJsDictionary ud=new UpdatableJsDictionary(locale, "Ext.i18n.map");
		ud.setFile(map);
		// Column 1 of each translatable row is the text sent to the default machine.
		String[][] source=ud.getTranslatable(param);
		String[] arr=new String[source.length];
		for(int i=0;i<source.length;i++){
			arr[i]=source[i][1];
		}
		String[][] content=getDefaultTranslateMachine().translate(arr, locale, false);
		//写入到临时文件中。
		ud.setFile(tmp);
		ud.create(param, content);
		
		//连接处理文件。
		StringBuilder sb=new StringBuilder();
		// Concatenates base, Ext33, the Ext locale file and the generated temp file, in that
		// order.
		for(File file:new File[]{new File(apart+"base.jss"),new File(apart+"Ext33.jss"),localeFile,tmp}){
			String c=I18nUtils.readUTF8(file).trim();
			if(file==tmp){
				// Removes the character before the first "lang" and the four letters themselves.
				// For example, ".lang" vanishes from "x.lang". If "lang" is absent, l is −2 and
				// substring throws.
				int l=c.indexOf("lang")-1;
				sb.append(c.substring(0,l));
				sb.append(c.substring(l+5));
			}else{
				sb.append(c);
			}
		}
		//写入到js库的lang目录下
		I18nUtils.writeUTF8(new File(path+File.separator + "lang"
				+ File.separator + locale + ".jss"), sb.toString());
		I18nUtils.writeUTF8(new File(path+File.separator + "lang"
				+ File.separator + locale + ".js"), sb.toString());
	}
}
