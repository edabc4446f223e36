package lanbeza;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DevDatabasePagesTest {

	@Test
	public void specialSetTreeListsTheSettingsOfAColumnType() throws Exception {
		JSONArray varchar = new JSONObject(PageSupport.post("/dev/database/specialSetTree.jcp", "type=varchar")).getJSONArray("items");
		JSONArray date = new JSONObject(PageSupport.post("/dev/database/specialSetTree.jcp", "type=date")).getJSONArray("items");
		// "随机字符串" (21) is offered for varchar columns only, "年月日" (38) for date columns only
		assertTrue(varchar.toString(), varchar.toString().contains("\"value\":21}") && !varchar.toString().contains("\"value\":38}"));
		assertTrue(date.toString(), date.toString().contains("\"value\":38}") && !date.toString().contains("\"value\":21}"));
	}

	@Test
	public void deletingATableThatIsNotLoadedAnswersWhy() throws Exception {
		String body = PageSupport.page("/dev/database/create.jcp?ctype=delete&object_id=ui-t-no-table");
		// The answer has unquoted keys, so it is checked as text rather than parsed as JSON.
		assertTrue(body, body.startsWith("{success:false,message:"));
	}
}
