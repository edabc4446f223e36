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
		JSONArray varchar = new JSONObject(PageSupport.post("/dev/database/specialSetTree.jcp", "type=varchar")).getJSONArray("items");
		JSONArray date = new JSONObject(PageSupport.post("/dev/database/specialSetTree.jcp", "type=date")).getJSONArray("items");
		// "随机字符串" (21) is offered for varchar columns only, "年月日" (38) for date columns only
		assertTrue(varchar.toString(), varchar.toString().contains("\"value\":21}") && !varchar.toString().contains("\"value\":38}"));
		assertTrue(date.toString(), date.toString().contains("\"value\":38}") && !date.toString().contains("\"value\":21}"));
	}

	@Test
	public void deletingATableThatIsNotLoadedAnswersWhy() throws Exception {
		String body = PageSupport.page("/dev/database/create.jcp?ctype=delete&object_id=ui-t-no-table");
		assertTrue(body, body.startsWith("{success:false,message:"));
	}

	@Test
	public void deletingATableDropsItsTable() throws Exception {
		PageSupport.sql("DELETE FROM object_base WHERE object_id IN ('ui-t-dbsys','ui-t-dbapp') OR parent_id='ui-t-dbapp'",
				"DELETE FROM application_base WHERE object_id='ui-t-dbapp'", "INSERT INTO object_base (object_id,parent_id,object_type,object_name,son)"
						+ " VALUES ('ui-t-dbsys','0',0,'Sales',1),('ui-t-dbapp','ui-t-dbsys',1,'Orders',0)",
				"INSERT INTO application_base (object_id,applogic_name,appphy_name,database_link) VALUES ('ui-t-dbapp','Orders','orders','plat')",
				"DROP TABLE IF EXISTS ui_t_made");
		PageSupport.cookie();
		ObjectManager.getObject("ui-t-dbsys");
		String fields = URLEncoder.encode("[{lname:'id',pname:'id',data_type:'int',length:'8',not_null:'true',decimal_digits:'0',pmk:'true'}]", "UTF-8");
		String id = new JSONObject(PageSupport.post("/dev/database/create.jcp", "fields=" + fields
				+ "&lname=Made&pname=ui_t_made&isCreate=true&application_id=ui-t-dbapp&haveAuth=false")).getString("id");
		String body = PageSupport.page("/dev/database/create.jcp?ctype=delete&object_id=" + id);
		assertTrue(body, body.startsWith("{success:true"));
		String[] left = new com.drariria.Connection(KingleSystem.getConnection("plat")).getRow(
				"SELECT count(*) FROM information_schema.tables WHERE table_name='ui_t_made'", null);
		assertEquals("the physical table is dropped with its description", "0", left[0]);
	}

	/** Moving a table to another application's link answers the failure when the table cannot be moved (here: it has no physical table to drop). */
	@Test
	public void movingATableThatFailsAnswersWhy() throws Exception {
		PageSupport.sql("DELETE FROM object_base WHERE object_id IN ('ddt-sys','ddt-app','ddt-app2') OR parent_id IN ('ddt-app','ddt-app2')",
				"DELETE FROM application_base WHERE object_id IN ('ddt-app','ddt-app2')", "INSERT INTO object_base (object_id,parent_id,object_type,object_name,son)"
						+ " VALUES ('ddt-sys','0',0,'Sales',1),('ddt-app','ddt-sys',1,'Orders',0),('ddt-app2','ddt-sys',1,'Stock',0)",
				"INSERT INTO application_base (object_id,applogic_name,appphy_name,database_link) VALUES ('ddt-app','Orders','orders','plat'),('ddt-app2','Stock','stock','work')");
		PageSupport.cookie();
		ObjectManager.getObject("ddt-sys");
		String fields = URLEncoder.encode("[{lname:'id',pname:'id',data_type:'int',length:'8',not_null:'true',decimal_digits:'0',pmk:'true'}]", "UTF-8");
		String id = new JSONObject(PageSupport.post("/dev/database/create.jcp", "fields=" + fields
				+ "&lname=Planned&pname=ddt_planned&isCreate=false&application_id=ddt-app&haveAuth=false")).getString("id");
		try {
			String body = PageSupport.page("/dev/database/table.jcp?submitType=moveTo&object_id=" + id + "&appId=ddt-app2");
			assertTrue(body, body.startsWith("{success:false,message:"));
		} finally {
			PageSupport.page("/dev/database/create.jcp?ctype=delete&metaOnly=true&object_id=" + id);
		}
	}
}
