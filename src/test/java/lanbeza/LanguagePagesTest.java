package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.i18n.I18n;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Adding en_US through the page adds the language and writes its script, and a menu title reads
 * translated for a user whose locale is en_US; an unknown locale answers the error and keeps the
 * language column.
 */
public class LanguagePagesTest {

	@Test
	public void addingALanguageTranslatesTheMenuAndAnUnknownOneFails() throws Exception {
		WebAppTestSupport.base();
		File lang = new File((String) KingleSystem.getProperty("js_lib"), "lang");
		// Clearing en_US first lets the add succeed on every run. The index row carries the
		// English text the menu should show.
		PageSupport.sql("delete from i18n_language where locale='en_US'", "delete from i18n_index where object_id='lpt'",
				"insert into i18n_index (index_key,object_id,object_type,en_us) values ('菜单顶层','lpt','table','Menu top')");
		try {
			assertEquals("{success:true}", PageSupport.post("/dev/i18n/addLanguage.jcp", "locale=en_US"));
			assertTrue(Files.readString(new File(lang, "en_US.jss").toPath()).contains("Ext.i18n.map={}"));

			String session = WebAppTestSupport.signIn();
			// The locale a sign-in of this user keeps in the session.
			WebAppTestSupport.body(WebAppTestSupport.open("/index.jcp", "KSESSIONID=" + session + "; locale=en_US"));
			JSONObject menu = new JSONObject(WebAppTestSupport.body(WebAppTestSupport.open("/home/system/getmenu.jcp", "KSESSIONID=" + session)));
			assertEquals("Menu top", menu.getJSONObject("i18n").getString("菜单顶层"));

			String failed = PageSupport.post("/dev/i18n/addLanguage.jcp", "locale=xx_XX");
			// An unknown locale answers success:false with the FileNotFoundException in the
			// message.
			assertTrue(failed, failed.startsWith("{success:false,message:\"java.io.FileNotFoundException"));
			// This select runs only while the en_us column still exists after the failed add.
			PageSupport.sql("select en_us from i18n_index where object_id='lpt'");
		} finally {
			PageSupport.sql("delete from i18n_language where locale='en_US'", "delete from i18n_index where object_id='lpt'");
			new File(lang, "en_US.jss").delete();
			new File(lang, "en_US.js").delete();
			// The service is restarted after the rows and scripts are removed, so later tests
			// start without en_US.
			I18n.getService().restart();
		}
	}
}
