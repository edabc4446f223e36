package lanbeza;

import static org.junit.Assert.assertEquals;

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
}
