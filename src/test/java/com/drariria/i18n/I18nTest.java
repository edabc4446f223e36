package com.drariria.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.i18n.develop.dict.UpdatableApplicationDictionary;
import com.drariria.i18n.develop.dict.UpdatableSysTableDictionary;
import com.drariria.i18n.runtime.dict.JavaDictionary;
import com.drariria.ui.core.utils.Param;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * I18n lookup and translation: the "i18n" service of the platform's config builds one Local per
 * i18n_language row with the texts of i18n_index, and the develop language answers with an echo.
 */
public class I18nTest {
	private static Connection con;
	private static boolean added;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.startPlatform();
		con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("delete from $[plat].i18n_index where object_id='wbt-i18n'", new String[0]);
		con.exec("insert into $[plat].i18n_index (index_key,object_id,object_type,en_us) values (?,'wbt-i18n','table',?)",
				new String[] { "wbt保存", "Save" });
		// The language row is copied from its template, as LanguageManager.addLanguage does.
		String cols = "locale,local_name,timezone,currency,unit_system,date_long,date_short,time_long,time_short,date_time_long,date_time_short";
		added = con.exec("insert into $[plat].i18n_language (" + cols + ") select " + cols + " from $[plat].i18n_template t"
				+ " where t.locale='en_US' and not exists (select 1 from $[plat].i18n_language l where l.locale=t.locale)", new String[0]) == 1;
		I18n.getService().restart();
	}

	@AfterClass
	public static void close() throws Exception {
		if (con != null) {
			// The service's restart closed this thread's plat connection.
			con = new Connection(KingleSystem.getConnection("plat"));
			con.exec("delete from $[plat].i18n_index where object_id='wbt-i18n'", new String[0]);
			if (added)
				con.exec("delete from $[plat].i18n_language where locale='en_US'", new String[0]);
			I18n.getService().restart();
		}
	}

	@Test
	public void localesAreLookedUpAndTranslate() {
		Local en = I18n.getSystemLocal("en_US");
		assertEquals("en_US", en.toString());
		assertSame(en, I18n.getSystemLocal("en-us"));
		assertEquals("Save", en.trans("wbt保存"));
		assertEquals("wbt unknown", en.trans("wbt unknown"));
		// Shown in the language's time zone (America/New_York) and date pattern.
		assertEquals("03/05/2024", en.trans("2024/03/05 20:00:00", Local.DATE_SHORT));
		assertTrue(I18n.needToTranslate("en_US"));

		Local dev = I18n.getSystemLocal(I18n.getDevelopLanguage());
		assertFalse(I18n.needToTranslate(dev.toString()));
		assertEquals("wbt保存", dev.trans("wbt保存"));
	}

	/** With java_source_lib unset, the Java dictionaries are kept in java/resource beside the js_lib folder. */
	@Test
	public void javaDictionaryFolderIsBesideTheScriptLibrary() {
		File web = new File((String) KingleSystem.getProperty("js_lib")).getParentFile();
		assertEquals(new File(web, "java" + File.separator + "resource").getPath(), JavaDictionary.path);
	}

	/** A default time zone with the default language already the JVM's sets the zone alone. */
	@Test
	public void defaultTimezoneIsSetWhenTheLanguageIsAlreadyTheDefault() {
		TimeZone zone = TimeZone.getDefault();
		try {
			I18n.updateI18nDefaultSetting(null, "Asia/Tokyo");
			assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A new system-table entry is stored even when other entries of that kind already have rows. */
	@Test
	public void newSystemTableEntriesAreStored() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("insert into $[plat].i18n_index (index_key,object_id,object_type,en_us) values ('wbt旧','wbt-i18n','sys_table','Old')",
				new String[0]);
		Param param = new Param();
		param.put("plat", con);
		new UpdatableSysTableDictionary("en_US", "sys_table").create(param, new String[][] { { "wbt-i18n", "wbt新", "New" } });
		assertEquals("New", con.getRow("select en_us from $[plat].i18n_index where object_id='wbt-i18n' and index_key='wbt新'")[0]);
		con.close();
	}

	/** An option name that two dictionary kinds of an application share is offered for translation once. */
	@Test
	public void applicationDictionaryOffersARepeatedNameOnce() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("insert into $[plat].dict_kind (kind_id,name,application_obj_id) values ('ad-k1','ad甲','ad-app'),('ad-k2','ad乙','ad-app')",
				new String[0]);
		con.exec("insert into $[plat].first_dict (option_id,kind_id,option_name) values ('ad-o1','ad-k1','ad是'),('ad-o2','ad-k2','ad是')",
				new String[0]);
		Param param = new Param();
		param.put("plat", con);
		try {
			assertEquals(3, new UpdatableApplicationDictionary("en_US", "ad-app:50").getTranslatable(param).length);
		} finally {
			con.exec("delete from $[plat].first_dict where kind_id in ('ad-k1','ad-k2')", new String[0]);
			con.exec("delete from $[plat].dict_kind where kind_id in ('ad-k1','ad-k2')", new String[0]);
			con.close();
		}
	}
}
