/*
 * Tests the home desktop pages through the web application: the desktop config JSON, the setup
 * page's theme and wallpaper lists, and the autorun launchers saved through setup. Each test seeds
 * its rows with PageSupport.sql and then reads pages with the seed user's session. The launcher
 * test saves through setup.jcp before reading DesktopConfig.jcp. It reloads the menu cache after
 * inserting its menu rows and again after deleting them.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.ui.menu.MenuFactory;
import com.drariria.util.UserData;

import org.json.JSONObject;
import org.junit.Test;

public class HomePagesTest {

	@Test
	public void desktopConfigGivesTheDefaultDesktop() throws Exception {
		// DesktopConfig.jcp answers JSON holding a success flag and a config object; the checks
		// pin the first context menu entry and the title style.
		JSONObject js = new JSONObject(PageSupport.page("/home/system/DesktopConfig.jcp"));
		assertEquals(true, js.getBoolean("success"));
		JSONObject config = js.getJSONObject("config");
		assertEquals("preferences", config.getJSONArray("contextmenu").getString(0));
		assertEquals("Kingle", config.getJSONObject("styles").getString("title"));
	}

	@Test
	public void setupListsTheThemesAndTheSharedAndOwnWallpapers() throws Exception {
		// Deletes run first so reruns start from the same rows; the wallpaper rows carry 0, 10 and
		// 11 in their second column and are named Shared, Mine and Theirs.
		PageSupport.sql("delete from sys_themes where id=7101", "delete from sys_wallpapers where id between 7101 and 7103",
				"insert into sys_themes values (7101,'Slate','slate.png','slate.css')",
				"insert into sys_wallpapers values (7101,0,'Shared','',''),(7102,10,'Mine','m.png','m.jpg'),(7103,11,'Theirs','','')");
		String themes = PageSupport.post("/home/system/setup.jcp", "task=load&what=themes");
		assertTrue(themes, themes.contains("\"pathtofile\":\"slate.css\""));
		String walls = PageSupport.post("/home/system/setup.jcp", "task=load&what=wallpapers");
		// The Shared row has empty file names and shows as a thumbnail download URL by its id,
		// Mine shows its own m.jpg, and the row with 11 must not appear at all.
		assertTrue(walls, walls.contains("download.jcp?thumbnail=true&id=7101") && walls.contains("m.jpg") && !walls.contains("Theirs"));
	}

	@Test
	public void desktopConfigKeepsTheSavedLaunchersOfTheUsersMenus() throws Exception {
		// This delete serves as both setup and teardown; the finally block runs it again.
		String tops = "DELETE FROM sys_top WHERE top_id IN ('ui-t-dk-open','ui-t-dk-shut','ui-t-dk-auto')";
		String cols = "INSERT INTO sys_top (top_id,top_title,top_seq,auth_string,portal_id,parent_top,iframe,menu_type,autorun,shortcut,quickstart,is_system) VALUES ";
		// Shut differs from Open in its auth_string ',100,', and Auto is the only row with autorun
		// 'true'.
		PageSupport.sql(tops, cols + "('ui-t-dk-open','Open',1,',0,','0','0','false','0','false','false','false','false'),"
				+ "('ui-t-dk-shut','Shut',2,',100,','0','0','false','0','false','false','false','false'),"
				+ "('ui-t-dk-auto','Auto',3,',0,','0','0','false','0','true','false','false','false')");
		PageSupport.cookie();
		// Reloads the menu cache so the pages see the three inserted rows.
		MenuFactory.getInstance().loadAllMenu();
		try {
			// The ids form a URL-encoded JSON array of four module ids; ui-t-dk-gone names no
			// inserted row.
			PageSupport.post("/home/system/setup.jcp", "task=save&what=autorun&ids="
					+ java.net.URLEncoder.encode("[\"module_ui-t-dk-open\",\"module_ui-t-dk-shut\",\"module_ui-t-dk-gone\",\"module_ui-t-dk-auto\"]", "UTF-8"));
			JSONObject config = new JSONObject(PageSupport.page("/home/system/DesktopConfig.jcp")).getJSONObject("config");
			// Of the four saved ids, only open and auto come back, in their saved order; shut and
			// gone are dropped.
			assertEquals("[\"module_ui-t-dk-open\",\"module_ui-t-dk-auto\"]", config.getJSONArray("autorun").toString());
		} finally {
			// Cleanup order: the saved launchers of user "10", then the menu rows, then a reload
			// so later tests see no trace of them.
			UserData.delete("10", "desktopLaunchers", "main");
			PageSupport.sql(tops);
			MenuFactory.getInstance().loadAllMenu();
		}
	}
}
