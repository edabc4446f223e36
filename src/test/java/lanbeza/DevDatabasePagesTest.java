/*
 * Exercises the database designer pages under /dev/database: the column-setting tree, deleting
 * table descriptions, and moving a table between applications. Tests that need a table seed
 * object_base and application_base rows by SQL, take a session cookie through PageSupport.cookie()
 * and load the system object with ObjectManager.getObject before posting to create.jcp. The JSON
 * answer of create.jcp carries the new table's id, which later requests use. Results are checked
 * against the page answer or by reading the plat connection directly, and the move tests remove
 * their table and seeded rows in finally blocks.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.workbench.ObjectManager;
import com.evdedex.core.KingleSystem;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DevDatabasePagesTest {

	@Test
	public void specialSetTreeListsTheSettingsOfAColumnType() throws Exception {
		// Both requests go to the same page and differ only in the column type; each answers an
		// items array of settings, each setting with a numeric value.
		JSONArray varchar = new JSONObject(PageSupport.post("/dev/database/specialSetTree.jcp", "type=varchar")).getJSONArray("items");
		JSONArray date = new JSONObject(PageSupport.post("/dev/database/specialSetTree.jcp", "type=date")).getJSONArray("items");
		// "随机字符串" (21) is offered for varchar columns only, "年月日" (38) for date columns only
		assertTrue(varchar.toString(), varchar.toString().contains("\"value\":21}") && !varchar.toString().contains("\"value\":38}"));
		assertTrue(date.toString(), date.toString().contains("\"value\":38}") && !date.toString().contains("\"value\":21}"));
	}

	@Test
	public void deletingATableThatIsNotLoadedAnswersWhy() throws Exception {
		// ui-t-no-table is an object id with no loaded table description, so the delete cannot
		// proceed; the answer is compared by prefix rather than parsed.
		String body = PageSupport.page("/dev/database/create.jcp?ctype=delete&object_id=ui-t-no-table");
		assertTrue(body, body.startsWith("{success:false,message:"));
	}

	@Test
	public void deletingATableDropsItsTable() throws Exception {
		// Leftovers of earlier runs are cleared first so the inserts do not clash, and ui_t_made
		// is dropped so the create can make it again; the seed is system ui-t-dbsys with one
		// child, application ui-t-dbapp on the plat link.
		PageSupport.sql("DELETE FROM object_base WHERE object_id IN ('ui-t-dbsys','ui-t-dbapp') OR parent_id='ui-t-dbapp'",
				"DELETE FROM application_base WHERE object_id='ui-t-dbapp'", "INSERT INTO object_base (object_id,parent_id,object_type,object_name,son)"
						+ " VALUES ('ui-t-dbsys','0',0,'Sales',1),('ui-t-dbapp','ui-t-dbsys',1,'Orders',0)",
				"INSERT INTO application_base (object_id,applogic_name,appphy_name,database_link) VALUES ('ui-t-dbapp','Orders','orders','plat')",
				"DROP TABLE IF EXISTS ui_t_made");
		PageSupport.cookie();
		ObjectManager.getObject("ui-t-dbsys");
		// One int primary-key column in the designer's object-literal form, URL-encoded because it
		// holds braces, quotes and commas.
		String fields = URLEncoder.encode("[{lname:'id',pname:'id',data_type:'int',length:'8',not_null:'true',decimal_digits:'0',pmk:'true'}]", "UTF-8");
		// isCreate=true asks for the physical table as well as its description; the id answered is
		// the description's object id, which the delete below names.
		String id = new JSONObject(PageSupport.post("/dev/database/create.jcp", "fields=" + fields
				+ "&lname=Made&pname=ui_t_made&isCreate=true&application_id=ui-t-dbapp&haveAuth=false")).getString("id");
		String body = PageSupport.page("/dev/database/create.jcp?ctype=delete&object_id=" + id);
		assertTrue(body, body.startsWith("{success:true"));
		// information_schema is searched by table name, and getRow answers the first row as
		// strings, so the count is compared with "0".
		String[] left = new com.drariria.Connection(KingleSystem.getConnection("plat")).getRow(
				"SELECT count(*) FROM information_schema.tables WHERE table_name='ui_t_made'", null);
		assertEquals("the physical table is dropped with its description", "0", left[0]);
	}

	/** Two applications of one system, ddt-app on the plat link and ddt-app2 on the work link; returns the id of a table made in ddt-app. */
	private static String tableInApp(String pname, boolean isCreate, String fields) throws Exception {
		PageSupport.sql("DELETE FROM object_base WHERE object_id IN ('ddt-sys','ddt-app','ddt-app2') OR parent_id IN ('ddt-app','ddt-app2')",
				"DELETE FROM application_base WHERE object_id IN ('ddt-app','ddt-app2')", "INSERT INTO object_base (object_id,parent_id,object_type,object_name,son)"
						+ " VALUES ('ddt-sys','0',0,'Sales',1),('ddt-app','ddt-sys',1,'Orders',0),('ddt-app2','ddt-sys',1,'Stock',0)",
				"INSERT INTO application_base (object_id,applogic_name,appphy_name,database_link) VALUES ('ddt-app','Orders','orders','plat'),('ddt-app2','Stock','stock','work')",
				"DELETE FROM sys_log WHERE system_id='ddt-sys'", "DROP TABLE IF EXISTS " + pname);
		PageSupport.cookie();
		ObjectManager.getObject("ddt-sys");
		return new JSONObject(PageSupport.post("/dev/database/create.jcp", "fields=" + URLEncoder.encode(fields, "UTF-8")
				+ "&lname=Made&pname=" + pname + "&isCreate=" + isCreate + "&application_id=ddt-app&haveAuth=false")).getString("id");
	}

	/** Moving a table to another application's link answers the failure when the table cannot be moved (here: it has no physical table to drop). */
	@Test
	public void movingATableThatFailsAnswersWhy() throws Exception {
		// isCreate=false leaves the table without a physical table, which is what makes the move
		// fail.
		String id = tableInApp("ddt_planned", false, "[{lname:'id',pname:'id',data_type:'int',length:'8',not_null:'true',decimal_digits:'0',pmk:'true'}]");
		try {
			String body = PageSupport.page("/dev/database/table.jcp?submitType=moveTo&object_id=" + id + "&appId=ddt-app2");
			assertTrue(body, body.startsWith("{success:false,message:"));
		} finally {
			// The description is removed with metaOnly=true because there is no physical table
			// behind it.
			PageSupport.page("/dev/database/create.jcp?ctype=delete&metaOnly=true&object_id=" + id);
		}
	}

	/** Moving a table with a column on a dictionary of its application moves that dictionary to the new application. */
	@Test
	public void movingATableTakesItsApplicationDictionaryAlong() throws Exception {
		// Dictionary rows are cleared child to parent (second_dict, first_dict, dict_kind) and
		// then seeded parent to child: kind ddt-kind owned by ddt-app, option ddt-opt, and one
		// value Red with code r.
		PageSupport.sql("DELETE FROM second_dict WHERE option_id='ddt-opt'", "DELETE FROM first_dict WHERE option_id='ddt-opt'",
				"DELETE FROM dict_kind WHERE application_obj_id IN ('ddt-app','ddt-app2')",
				"INSERT INTO dict_kind (kind_id,name,application_obj_id) VALUES ('ddt-kind','Colors','ddt-app')",
				"INSERT INTO first_dict (option_id,kind_id,option_name) VALUES ('ddt-opt','ddt-kind','Color')",
				"INSERT INTO second_dict (index_id,option_id,option_code,option_value,allow_used,is_default) VALUES (1,'ddt-opt','r','Red','true','false')");
		// The color column carries special_set 1 with cfg option_id ddt-opt, which ties it to the
		// dictionary of ddt-app.
		String id = tableInApp("ddt_painted", true, "[{lname:'id',pname:'id',data_type:'int',length:'8',not_null:'true',decimal_digits:'0',pmk:'true'},"
				+ "{lname:'color',pname:'color',data_type:'varchar',length:'10',not_null:'false',decimal_digits:'0',special_set:'1',cfg:{option_id:'ddt-opt'}}]");
		try {
			String body = PageSupport.page("/dev/database/table.jcp?submitType=moveTo&object_id=" + id + "&appId=ddt-app2");
			// A successful move answers an empty body.
			assertEquals("", body.trim());
			com.drariria.Connection con = new com.drariria.Connection(KingleSystem.getConnection("plat"));
			try {
				// After the move the kind of option ddt-opt belongs to ddt-app2, and its value row
				// is still there.
				assertEquals("ddt-app2", con.getRow("SELECT k.application_obj_id FROM first_dict f, dict_kind k WHERE f.kind_id=k.kind_id AND f.option_id='ddt-opt'", null)[0]);
				assertEquals("Red", con.getRow("SELECT option_value FROM second_dict WHERE option_id='ddt-opt'", null)[0]);
			} finally {
				con.close();
			}
		} finally {
			// This table was created physically, so the plain delete drops it; the dictionary rows
			// are cleared afterwards in the same order as at the start.
			PageSupport.page("/dev/database/create.jcp?ctype=delete&object_id=" + id);
			PageSupport.sql("DELETE FROM second_dict WHERE option_id='ddt-opt'", "DELETE FROM first_dict WHERE option_id='ddt-opt'",
					"DELETE FROM dict_kind WHERE application_obj_id IN ('ddt-app','ddt-app2')");
		}
	}
}
