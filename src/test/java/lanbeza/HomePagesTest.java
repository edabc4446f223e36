package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class HomePagesTest {

	@Test
	public void desktopConfigGivesTheDefaultDesktop() throws Exception {
		JSONObject js = new JSONObject(PageSupport.page("/home/system/DesktopConfig.jcp"));
		assertEquals(true, js.getBoolean("success"));
		JSONObject config = js.getJSONObject("config");
		assertEquals("preferences", config.getJSONArray("contextmenu").getString(0));
		assertEquals("Kingle", config.getJSONObject("styles").getString("title"));
	}

	@Test
	public void setupListsTheThemesAndTheSharedAndOwnWallpapers() throws Exception {
		// Deleting first lets the inserts run again on a rerun. The test expects 'Shared' and
		// 'Mine' listed and 'Theirs' left out.
		PageSupport.sql("delete from sys_themes where id=7101", "delete from sys_wallpapers where id between 7101 and 7103",
				"insert into sys_themes values (7101,'Slate','slate.png','slate.css')",
				"insert into sys_wallpapers values (7101,0,'Shared','',''),(7102,10,'Mine','m.png','m.jpg'),(7103,11,'Theirs','','')");
		String themes = PageSupport.post("/home/system/setup.jcp", "task=load&what=themes");
		assertTrue(themes, themes.contains("\"pathtofile\":\"slate.css\""));
		String walls = PageSupport.post("/home/system/setup.jcp", "task=load&what=wallpapers");
		// The shared wallpaper has empty file columns and is still listed, with a thumbnail link
		// by its id.
		assertTrue(walls, walls.contains("download.jcp?thumbnail=true&id=7101") && walls.contains("m.jpg") && !walls.contains("Theirs"));
	}
}
