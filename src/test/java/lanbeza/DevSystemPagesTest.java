package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DevSystemPagesTest {

	@Test
	public void getApplicationReadsTheStoredApplication() throws Exception {
		PageSupport.sql("INSERT INTO application_base (object_id, applogic_name, appphy_name, database_link, menu_id, note)"
				+ " VALUES ('ui-t-app', 'Orders', 'orders', 'local', 'no-menu', 'n') ON CONFLICT DO NOTHING");
		JSONObject app = new JSONArray(PageSupport.post("/dev/system/getApplication.jcp", "id=ui-t-app")).getJSONObject(0);
		assertEquals("Orders", app.getString("applogic_name"));
		assertEquals("local", app.getString("database_link"));
		assertEquals("no-menu", app.getString("target_link"));
	}

	@Test
	public void datalinkChoicesLeaveOutThePlatformLinks() throws Exception {
		String body = PageSupport.post("/dev/system/getApplication.jcp", "type=new&optionType=datalink");
		JSONArray links = new JSONObject(body).getJSONArray("datalink");
		assertTrue(body, links.length() > 0);
		for (int i = 0; i < links.length(); i++) {
			String id = links.getJSONObject(i).getString("id");
			assertFalse(body, id.equals("plat") || id.equals("work") || id.equals("cert") || id.equals("utils"));
		}
	}
}
