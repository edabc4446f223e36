package com.drariria.i18n.develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.i18n.I18n;
import com.drariria.i18n.develop.dict.Updatable;
import com.drariria.i18n.develop.dict.UpdatableJavaDictionary;
import com.drariria.i18n.develop.dict.UpdatableJcpDictionary;
import com.drariria.i18n.develop.dict.UpdatableSystemDictionary;
import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.i18n.runtime.dict.JavaDictionary;
import com.drariria.ui.core.utils.Param;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Adding a language: the row is copied from its template, i18n_index gets the language's column,
 * and the texts of the script map are run through the default translation machine into
 * js_lib/lang/LOCALE.jss, after the base scripts and the Ext locale file.
 */
public class LanguageManagerTest {
	private static final String LOCALE = "fr_FR";

	private static Connection plat() throws Exception {
		return new Connection(KingleSystem.getConnection("plat"));
	}

	private static void clean() throws Exception {
		Connection con = plat();
		con.exec("delete from $[plat].i18n_language where locale=?", new String[] { LOCALE });
		con.exec("alter table $[plat].i18n_index drop column if exists fr_fr");
	}

	private static File write(String lib, String path, String text) throws Exception {
		File f = new File(lib, path);
		f.getParentFile().mkdirs();
		I18nUtils.writeUTF8(f, text);
		return f;
	}

	@After
	public void close() throws Exception {
		clean();
		plat().exec("delete from $[plat].i18n_template where locale=?", new String[] { LOCALE });
		String lib = (String) KingleSystem.getProperty("js_lib");
		new File(lib, "lang/" + LOCALE + ".jss").delete();
		new File(lib, "lang/" + LOCALE + ".js").delete();
		new File(lib, "dev/i18n/wbt.jss").delete();
		new File(lib, "login/wbt.jss").delete();
		new File(lib, "Ext/locale/ext-lang-fr.js").delete();
		new File(lib, "usr/wbt/lang/fr.properties").delete();
		new File(lib, "usr/wbt/index.jcp").delete();
		new File(JavaDictionary.path, "wbt/lang/fr.properties").delete();
		I18n.getService().restart();
	}

	@Test
	public void addLanguageTranslatesTheScriptMap() throws Exception {
		WebAppTestSupport.startPlatform();
		String lib = (String) KingleSystem.getProperty("js_lib");
		clean();
		plat().exec("insert into $[plat].i18n_template (locale,local_name,timezone,currency,unit_system,date_long,date_short,"
				+ "time_long,time_short,date_time_long,date_time_short) values (?,?,?,?,?,?,?,?,?,?,?) on conflict do nothing",
				new String[] { LOCALE, "Français", "Europe/Paris", "EUR", "metric", "d MMMM yyyy", "dd/MM/yyyy",
						"HH:mm:ss", "HH:mm", "d MMMM yyyy HH:mm:ss", "dd/MM/yyyy HH:mm" });
		// A script source whose 'text'.loc() calls make the map, beside the shipped map and base
		// scripts, and only the language-wide Ext file (ext-lang-fr.js).
		write(lib, "dev/i18n/wbt.jss", "Ext.Msg.alert('保存'.loc(), \"取消\".loc());");
		write(lib, "Ext/locale/ext-lang-fr.js", "Ext.UpdateManager.defaults.indicatorText='Chargement...';");
		new File(lib, "lang").mkdirs();

		Param param = new Param();
		param.put("plat", plat());
		LanguageManager.getInstance().addLanguage(param, LOCALE);

		Connection con = plat();
		assertEquals("Europe/Paris", con.getRow("select timezone from $[plat].i18n_language where locale=?",
				new String[] { LOCALE })[0]);
		assertEquals("1", con.getRow("select count(*) from information_schema.columns where table_name='i18n_index'"
				+ " and column_name='fr_fr'")[0]);
		assertEquals(LOCALE, I18n.getSystemLocal(LOCALE).toString());

		String jss = I18nUtils.readUTF8(new File(lib, "lang/" + LOCALE + ".jss"));
		assertEquals(jss, I18nUtils.readUTF8(new File(lib, "lang/" + LOCALE + ".js")));
		String head = "Ext.ns('Ext.i18n');Ext.MessageBox.buttonText={ok:'确定',cancel:'取消',yes:'是',no:'否'};Ext.UpdateManager.defaults.indicatorText='Chargement...';Ext.i18n.map=";
		assertTrue(jss, jss.startsWith(head));
		JSONObject map = new JSONObject(jss.substring(head.length()));
		// The default machine, GoogleAPI, keeps each text as its own translation.
		assertEquals(2, map.length());
		assertEquals("保存", map.getString("保存"));
		assertEquals("取消", map.getString("取消"));
	}

	/** Translations written back grouped by script file are found again when the dictionary loads. */
	@Test
	public void systemScriptDictionaryKeepsSavedTranslations() throws Exception {
		WebAppTestSupport.startPlatform();
		String lib = (String) KingleSystem.getProperty("js_lib");
		write(lib, "login/wbt.jss", "Ext.Msg.alert('保存'.loc());");
		write(lib, "lang/" + LOCALE + ".jss", "Ext.ns('Ext.i18n');Ext.i18n.map={\"wbt.jss\":{\"保存\":\"Enregistrer\"}}");

		UpdatableSystemDictionary dict = new UpdatableSystemDictionary(LOCALE, "system");
		dict.load(new Param());
		Map<String, String> texts = new HashMap<String, String>();
		dict.copyTo(texts);
		assertEquals("Enregistrer", texts.get("保存"));
	}

	/** A locale file under usr/MODULE/lang is found as that module's JCP dictionary, which writes back to it. */
	@Test
	public void jcpDictionariesAreFoundByTheirLocaleFiles() throws Exception {
		WebAppTestSupport.startPlatform();
		File f = write((String) KingleSystem.getProperty("js_lib"), "usr/wbt/lang/fr.properties", "");
		Updatable[] dicts = new UpdatableJcpDictionary("fr", "sys:sys").findAllDictionary("fr");
		assertEquals(1, dicts.length);
		assertEquals("usr.wbt", dicts[0].getName());
		dicts[0].update(new Param(), Collections.singletonMap("保存", "Enregistrer"));
		assertTrue(I18nUtils.readUTF8(f).contains("保存=Enregistrer"));
	}

	/** A properties file under MODULE/lang of the Java folder is found as that module's Java dictionary. */
	@Test
	public void javaDictionariesAreFoundByTheirLocaleFiles() throws Exception {
		WebAppTestSupport.startPlatform();
		File f = write(JavaDictionary.path, "wbt/lang/fr.properties", "");
		Updatable[] dicts = new UpdatableJavaDictionary("fr", "").findAllDictionary("fr");
		assertEquals(1, dicts.length);
		assertTrue(dicts[0] instanceof UpdatableJavaDictionary);
		assertEquals("java", dicts[0].getType());
		dicts[0].update(new Param(), Collections.singletonMap("保存", "Enregistrer"));
		assertTrue(I18nUtils.readUTF8(f).contains("保存=Enregistrer"));
	}

	/** The texts a module's jcp pages pass to lanbeza.trans are its JCP dictionary's keys, with their saved translations. */
	@Test
	public void jcpDictionaryGathersTheTextsOfItsPages() throws Exception {
		WebAppTestSupport.startPlatform();
		String lib = (String) KingleSystem.getProperty("js_lib");
		write(lib, "usr/wbt/index.jcp", "lanbeza.print(lanbeza.trans(\"保存\"));");
		write(lib, "usr/wbt/lang/fr.properties", "保存=Enregistrer");
		UpdatableJcpDictionary dict = new UpdatableJcpDictionary("fr", "wbt:usr.wbt");
		dict.load(new Param());
		Map<String, String> texts = new HashMap<String, String>();
		dict.copyTo(texts);
		assertEquals("Enregistrer", texts.get("保存"));
	}

	/** Removing a language drops its row and its i18n_index column. */
	@Test
	public void removeLanguageDropsItsRowAndColumn() throws Exception {
		WebAppTestSupport.startPlatform();
		clean();
		Connection con = plat();
		con.exec("insert into $[plat].i18n_language (locale,local_name) values (?,?)", new String[] { LOCALE, "Français" });
		con.exec("alter table $[plat].i18n_index add column fr_fr varchar(4000)");
		Param param = new Param();
		param.put("plat", con);
		LanguageManager.getInstance().removeLanguage(param, LOCALE);
		con = plat();
		assertEquals("0", con.getRow("select count(*) from $[plat].i18n_language where locale=?", new String[] { LOCALE })[0]);
		assertEquals("0", con.getRow("select count(*) from information_schema.columns where table_name='i18n_index'"
				+ " and column_name='fr_fr'")[0]);
	}
}
