/*
 * Posts a Chinese group name, URL-encoded as UTF-8, and reads it back through the system tree page
 * and the JSON answer of groupcreate, expecting the same characters.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.junit.Test;

/** Pages keep UTF-8 when they answer JSON (application/x-json, no charset of their own). */
public class JsonCharsetTest {

	@Test
	public void groupNamedInChineseReadsBackUnchanged() throws Exception {
		// Leftover groups and system rows go first, then the parent system row is inserted.
		PageSupport.sql("DELETE FROM application_group WHERE system_id='cs-sys'",
				"DELETE FROM object_base WHERE object_id='cs-sys' OR parent_id='cs-sys'",
				"INSERT INTO object_base (object_id,parent_id,object_type,object_name) VALUES ('cs-sys','0',0,'Sales')");
		String body = PageSupport.post("/dev/system/groupcreate.jcp", "type=save&id=cs-sys&group_pname=east&group_desc=&group_name="
				+ URLEncoder.encode("华东销售组", "UTF-8"));
		// +4 skips the four characters of "id:'"; for example, a body of {success:true,id:'g7'}
		// yields g7.
		String id = body.substring(body.indexOf("id:'") + 4, body.lastIndexOf('\''));
		String tree = PageSupport.page("/dev/system/sysTree.jcp?level=2&_id=cs-sys");
		assertTrue(tree, tree.contains("title=\"华东销售组\""));
		assertEquals("华东销售组", new JSONArray(PageSupport.page("/dev/system/groupcreate.jcp?id=" + id)).getJSONObject(0).getString("group_name"));
	}
}
