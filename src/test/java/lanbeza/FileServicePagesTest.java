package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class FileServicePagesTest {

	@Test
	public void savedViewSettingComesBackWithTheSettings() throws Exception {
		String service = "/utils/km/file/service.jcp";
		String view = new JSONObject(PageSupport.post(service, "functionType=GetFileManagerSettings")).getString("CurrentView");
		String other = view.equals("details") ? "thumbs" : "details";
		JSONObject saved = new JSONObject(PageSupport.post(service, "functionType=SaveFileManagerSetting&settingType=0&settingValue=" + other));
		assertTrue(saved.toString(), saved.getBoolean("success"));
		JSONObject settings = new JSONObject(PageSupport.post(service, "functionType=GetFileManagerSettings"));
		assertEquals(other, settings.getString("CurrentView"));
		assertEquals("demo", settings.getString("UserName"));
	}
}
