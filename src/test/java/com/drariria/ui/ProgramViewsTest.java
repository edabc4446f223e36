package com.drariria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.database.MetaFactory;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.program.ProgramType;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calendar, kanban, file view and input programs over one table, with their layout rows in ctrl_calendar,
 * ctrl_kanban, ctrl_fileview and ctrl_input, answering their model and data through the program page.
 */
public class ProgramViewsTest {
	/**
	 * Signed-in session set by start() and sent with every page call.
	 */
	private static String session;

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Column rows give the id, title, name and java.sql.Types code of each column: 4 for int,
		// 12 for varchar, 91 for date.
		ProgramFixture.table(con, "hv-t", "hv_task (id int primary key, title varchar(40), due date, state varchar(20))",
				"(1,'Plan','2024-03-01','todo'),(2,'Ship','2024-03-05','done')",
				"(1,'Id','id',4),(2,'Title','title',12),(3,'Due','due',91),(4,'State','state',12)");
		// Layout rows from earlier runs are removed for all hv- programs before new ones are
		// inserted.
		for (String t : new String[] { "ctrl_calendar", "ctrl_kanban", "ctrl_fileview" })
			con.exec("delete from $[plat]." + t + " where object_id like 'hv-%'", new String[0]);
		ProgramFixture.program(con, "hv-c", String.valueOf(ProgramType.CALENDAR.getValue()), "hv-t", "", null, null);
		// Events start and end on column 3 (due), take their title from column 2, and are shown as
		// full-day events in a month view.
		con.exec("insert into $[plat].ctrl_calendar (object_id,start_column,end_column,title_column,initial_view,full_day,style_detail)"
				+ " values ('hv-c','3','3','2','month','true','{}')", new String[0]);
		ProgramFixture.program(con, "hv-k", String.valueOf(ProgramType.KANBAN.getValue()), "hv-t", "", null, null);
		// Cards use the {title} template and list columns 2 and 4, title and state.
		con.exec("insert into $[plat].ctrl_kanban (object_id,template,list_col,mini_width,read_only) values ('hv-k','{title}','2,4','200','false')",
				new String[0]);
		// The fifth argument gives the program's list columns: title at 200 and state at 100. The
		// file view uses column 2 as its description.
		ProgramFixture.program(con, "hv-f", String.valueOf(ProgramType.FILEVIEW.getValue()), "hv-t", "",
				"('hv-f',1,'2','hv-t','Title','200'),('hv-f',2,'4','hv-t','State','100')", null);
		con.exec("insert into $[plat].ctrl_fileview (object_id,template,thumb_width,thumb_height,desc_col,view_width,view_height)"
				+ " values ('hv-f','{title}',80,60,'2',90,90)", new String[0]);
		// Input fields for columns 1, 2 and 4 (id, title, state), in that order.
		ProgramFixture.program(con, "hv-i", "1", "hv-t", "", null,
				"('hv-i','hv-t','1',1,'10','false',''),('hv-i','hv-t','2',2,'1','false',''),('hv-i','hv-t','4',3,'1','false','')");
		// Both places sit at the same point, so a centre over one row or both gives the same
		// longitude and latitude.
		ProgramFixture.table(con, "hv-p", "hv_place (id int primary key, lng numeric(10,4), lat numeric(10,4))",
				"(1,116.4,39.9),(2,116.4,39.9)", "(1,'Id','id',4),(2,'Longitude','lng',2),(3,'Latitude','lat',2)");
		// special_set becomes 39 plus the column id: 41 for lng and 42 for lat. Key column 1 is
		// untouched, and loadMetaTable then re-reads hv-p.
		con.exec("update $[plat].meta_column set special_set=39+id where object_id='hv-p' and id>1", new String[0]);
		MetaFactory.loadMetaTable(con, "hv-p");
		ProgramFixture.program(con, "hv-m", String.valueOf(ProgramType.MAP.getValue()), "hv-p", "", null, null);
	}

	/** The center a map program answers for chosen rows of a table with longitude and latitude columns. */
	static JSONObject center(String exportData) throws Exception {
		return new JSONObject(WebAppTestSupport.program(session,
				Map.of("objectId", "hv-m", "DataPartMode", "puredata", "type", "getCenter", "exportTab", "hv-p", "exportData", exportData), "GET"));
	}

	/** The program's answer to a page asking for its model and data, as JSON. */
	static JSONObject answer(String objectId, String... more) throws Exception {
		// A HashMap is used because Map.of cannot be changed. Extra pairs are added afterwards, so
		// naming DataPartMode again, as the dictionary test does, overrides the default.
		Map<String, String> params = new HashMap<>(Map.of("objectId", objectId, "DataPartMode", "model,data"));
		for (int i = 0; i < more.length; i += 2)
			params.put(more[i], more[i + 1]);
		return new JSONObject(WebAppTestSupport.program(session, params, "GET"));
	}

	static void assertRows(JSONObject answer, String... cells) {
		// Cells are matched with their quotes anywhere in the data JSON, so only whole string
		// values match, in any row or column.
		String data = answer.getJSONArray("data").toString();
		for (String cell : cells)
			assertTrue(data, data.contains("\"" + cell + "\""));
	}

	/** A new row posted to the input program reads back in its form, whose model shows the program's fields. */
	@Test
	public void inputProgramSavesANewRowAndShowsItInItsForm() throws Exception {
		try {
			WebAppTestSupport.program(session, Map.of("objectId", "hv-i", "id", "3", "title", "Test", "state", "todo"), "POST");
			JSONObject answer = answer("hv-i", "dataId", "3");
			String model = answer.getJSONArray("model").toString();
			// Each saved field must appear by name in the model.
			for (String field : new String[] { "id", "title", "state" })
				assertTrue(model, model.contains("\"name\":\"" + field + "\""));
			assertEquals(answer.toString(), "Test", answer.getJSONObject("data").getString("title"));
		} finally {
			new Connection(KingleSystem.getConnection("plat")).exec("delete from $[plat].hv_task where id=3", new String[0]);
		}
	}

	/** A save of an input program that logs its saves stores the log's activity, which the loader thread writes within seconds. */
	@Test
	public void inputProgramSaveStoresItsLogActivity() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		ProgramFixture.program(con, "hv-g", "1", "hv-t", "", null, "('hv-g','hv-t','1',1,'10','false',''),('hv-g','hv-t','2',2,'1','false','')");
		// The save event's text puts the saved title in place of @[title], so saving the title
		// Logged should store Saved Logged.
		con.exec("update $[plat].prg_base set log_name='{\"events\":[{\"event\":\"save\",\"prop\":\"Saved @[title]\"}]}' where object_id='hv-g'", new String[0]);
		// loadObject re-reads the program so the new log_name is used.
		ObjectManager.loadObject(con, "hv-g");
		try {
			WebAppTestSupport.program(session, Map.of("objectId", "hv-g", "programType", "ProgramInput", "id", "11", "title", "Logged"), "POST");
			String[][] rows = new String[0][];
			// The loop polls every 500 ms, up to 40 times (about 20 seconds), and stops at the
			// first read that finds a row. The sleep also runs after that successful read.
			for (int i = 0; i < 40 && rows.length == 0; i++, Thread.sleep(500))
				rows = con.get("select title, program_type from $[cert].activity where object_id='hv-g'", new String[0]);
			// Exactly one activity row is expected, since a single save must log once.
			assertEquals(1, rows.length);
			assertEquals("Saved Logged", rows[0][0]);
			// program_type matches the programType parameter sent with the POST.
			assertEquals("ProgramInput", rows[0][1]);
		} finally {
			con.exec("delete from $[plat].hv_task where id=11", new String[0]);
			con.exec("delete from $[cert].activity where object_id='hv-g'", new String[0]);
		}
	}

	/** A field note without a colon is shown whole as the field's tip, and the form still opens. */
	@Test
	public void inputFieldNoteWithoutColonIsShownAsItsTip() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		ProgramFixture.program(con, "hv-n", "1", "hv-t", "", null, "('hv-n','hv-t','1',1,'10','false',''),('hv-n','hv-t','2',2,'1','false','')");
		// Field 2 (title) gets a note with no colon in it.
		con.exec("update $[plat].ctrl_input set annotation='Short name of the task' where object_id='hv-n' and tabitem_id='2'", new String[0]);
		ObjectManager.loadObject(con, "hv-n");
		JSONObject answer = answer("hv-n", "dataId", "1");
		String model = answer.getJSONArray("model").toString();
		// The whole note comes back as the field's text.
		assertTrue(model, model.contains("\"text\":\"Short name of the task\""));
	}

	/** A hidden field ahead of rows of one and then two fields leaves each visible field in its own row. */
	@Test
	public void inputFormKeepsRowsAfterAHiddenField() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Field 1 (id) has 'true' as its sixth value, the hidden field, and fields 2 to 4 are
		// visible.
		ProgramFixture.program(con, "hv-r", "1", "hv-t", "", null,
				"('hv-r','hv-t','1',1,'10','true',''),('hv-r','hv-t','2',2,'1','false',''),('hv-r','hv-t','3',3,'1','false',''),('hv-r','hv-t','4',4,'1','false','')");
		// Only field 3 (due) gets wrap_flag 'false'. The first model row must hold title without
		// state.
		con.exec("update $[plat].ctrl_input set wrap_flag='false' where object_id='hv-r' and tabitem_id='3'", new String[0]);
		ObjectManager.loadObject(con, "hv-r");
		JSONArray model = answer("hv-r", "dataId", "1").getJSONArray("model");
		String firstRow = model.getJSONObject(0).toString();
		assertTrue(model.toString(), firstRow.contains("\"name\":\"title\"") && !firstRow.contains("\"name\":\"state\""));
	}

	/** A list-input save whose row lacks its key entry answers failure instead of success. */
	@Test
	public void listInputSaveOfARowWithoutItsKeyAnswersFailure() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		ProgramFixture.program(con, "hv-l", String.valueOf(ProgramType.LISTINPUT.getValue()), "hv-t", "", "('hv-l',1,'2','hv-t','Title','200')",
				"('hv-l','hv-t','1',1,'10','false',''),('hv-l','hv-t','2',2,'1','false','')");
		// The posted save array holds one row with id 7 and title Late.
		String answer = WebAppTestSupport.program(session,
				Map.of("objectId", "hv-l", "save", "[{\"id\":\"7\",\"title\":\"Late\"}]"), "POST");
		// startsWith is checked first, so an answer that is not a JSON object fails the assertion
		// with its text instead of a parse error.
		assertTrue(answer, answer.startsWith("{") && !new JSONObject(answer).getBoolean("success"));
	}

	/** A batch update of a list-input program sets the batch form's hidden value on the chosen row and keeps the row. */
	@Test
	public void listInputBatchUpdateSetsTheValueAndKeepsTheRow() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// The hv-l list-input program is built here as well, so this test does not depend on the
		// one above.
		ProgramFixture.program(con, "hv-l", String.valueOf(ProgramType.LISTINPUT.getValue()), "hv-t", "", "('hv-l',1,'2','hv-t','Title','200')",
				"('hv-l','hv-t','1',1,'10','false',''),('hv-l','hv-t','2',2,'1','false','')");
		// Batch form hv-b has one hidden field, column 4 (state), whose default is set to done.
		ProgramFixture.program(con, "hv-b", "1", "hv-t", "", null, "('hv-b','hv-t','4',1,'1','true','')");
		con.exec("update $[plat].ctrl_input set default_value='done' where object_id='hv-b'", new String[0]);
		try {
			con.exec("insert into $[plat].hv_task (id,title,state) values (8,'Pack','todo')", new String[0]);
			// The list's data is read once, then the batch PUT names row 8 as its data and hv-b as
			// the batch form.
			WebAppTestSupport.program(session, Map.of("objectId", "hv-l", "DataPartMode", "data"), "GET");
			WebAppTestSupport.program(session, Map.of("objectId", "hv-l", "programType", "ProgramList", "data", "8", "batchObjectId", "hv-b"), "PUT");
			String[][] row = con.get("select state from $[plat].hv_task where id=8", new String[0], 0);
			assertEquals(1, row.length);
			assertEquals("done", row[0][0]);
		} finally {
			con.exec("delete from $[plat].hv_task where id=8", new String[0]);
		}
	}

	/** A dictionary field shows its default in a new form, and its value or checked values in a row's form, by the dictionary the field chose, not by its column's. */
	@Test
	public void formLabelsADictionaryFieldByTheFieldsOwnDictionary() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		ProgramFixture.table(con, "hv-dt", "hv_level (id int primary key, lvl varchar(10), tags varchar(10))", "(1,'01','01,02')",
				"(1,'Id','id',4),(2,'Level','lvl',12),(3,'Tags','tags',12)");
		// Rows are removed from second_dict, then first_dict, then dict_kind, the reverse of the
		// insert order below.
		con.exec("delete from $[plat].second_dict where option_id in ('905331','905332')", new String[0]);
		con.exec("delete from $[plat].first_dict where option_id in ('905331','905332')", new String[0]);
		con.exec("delete from $[plat].dict_kind where kind_id='hv-kind'", new String[0]);
		con.exec("insert into $[plat].dict_kind (kind_id,name,application_obj_id) values ('hv-kind','Test','0')", new String[0]);
		con.exec("insert into $[plat].first_dict (option_id,kind_id,option_name,dict_type,value_length) values "
				+ "('905331','hv-kind','Color','1','2'),('905332','hv-kind','Level','1','2')", new String[0]);
		// Color (905331) has Red 01 and Green 02, and Level (905332) has Low 01 and High 02. In
		// each, 02 is the default.
		con.exec("insert into $[plat].second_dict (index_id,option_id,option_code,option_value,allow_used,is_default) values "
				+ "(1,'905331','01','Red','true','false'),(2,'905331','02','Green','true','true'),"
				+ "(1,'905332','01','Low','true','false'),(2,'905332','02','High','true','true')", new String[0]);
		// special_set 1 and the appendix bind both data columns, lvl and tags, to Color 905331.
		con.exec("update $[plat].meta_column set special_set=1 where object_id='hv-dt' and id>1", new String[0]);
		con.exec("delete from $[plat].meta_appendix where object_id='hv-dt'", new String[0]);
		con.exec("insert into $[plat].meta_appendix (object_id,column_id,field_name,data_type,value) values ('hv-dt',2,'option_id',12,'905331'),('hv-dt',3,'option_id',12,'905331')",
				new String[0]);
		MetaFactory.loadMetaTable(con, "hv-dt");
		ProgramFixture.program(con, "hv-d", "1", "hv-dt", "", null,
				"('hv-d','hv-dt','1',1,'10','false',''),('hv-d','hv-dt','2',2,'1','false',''),('hv-d','hv-dt','3',3,'26','false','')");
		// Both data fields of the form choose Level 905332 instead of the columns' dictionary.
		con.exec("update $[plat].ctrl_input set option_id='905332' where object_id='hv-d' and tabitem_id<>'1'", new String[0]);
		ObjectManager.loadObject(con, "hv-d");
		JSONObject level = answer("hv-d", "DataPartMode", "data", "pageType", "new").getJSONObject("data").getJSONObject("lvl");
		// A new form shows Level's default, High; the column's dictionary would have given Green.
		assertEquals(level.toString(), "High", level.getString("text"));
		JSONObject data = answer("hv-d", "DataPartMode", "data", "dataId", "1").getJSONObject("data");
		assertEquals(data.toString(), "Low", data.getJSONObject("lvl").getString("text"));
		// Row 1 holds lvl 01, shown as Low rather than Red, and tags 01,02, whose second checked
		// value reads High rather than Green.
		assertEquals(data.toString(), "High", data.getJSONArray("tags").getJSONObject(1).getString("text"));
	}

	/** A map centers on a row by its longitude (x) and latitude (y). */
	@Test
	public void mapCentersOnARowsLongitudeAndLatitude() throws Exception {
		JSONObject center = center("1");
		// centerX comes from lng and centerY from lat, matching the stored values exactly.
		assertEquals(center.toString(), 116.4, center.getDouble("centerX"), 0);
		assertEquals(center.toString(), 39.9, center.getDouble("centerY"), 0);
	}

	/** Several chosen rows of a one-key table are all matched, and the map still answers a center. */
	@Test
	public void mapCentersOnSeveralChosenRows() throws Exception {
		// Rows 1 and 2 share a point, so the centre matches either row.
		JSONObject center = center("1,2");
		assertEquals(center.toString(), 116.4, center.getDouble("centerX"), 0);
		assertEquals(center.toString(), 39.9, center.getDouble("centerY"), 0);
	}

	/** A map's delete answers false when it fails, as for an unknown table, and true when the row goes. */
	@Test
	public void mapDeleteAnswersWhetherItWorked() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("insert into $[plat].hv_place values (3,116.4,39.9)", new String[0]);
		try {
			// hv-none is not a table, so the delete must fail and answer success false. Row 3
			// stays for the next call.
			JSONObject failed = new JSONObject(WebAppTestSupport.program(session, Map.of("objectId", "hv-m", "exportTab", "hv-none", "dataId", "3"), "DELETE"));
			assertFalse(failed.toString(), failed.getBoolean("success"));
			JSONObject done = new JSONObject(WebAppTestSupport.program(session, Map.of("objectId", "hv-m", "exportTab", "hv-p", "dataId", "3"), "DELETE"));
			assertTrue(done.toString(), done.getBoolean("success"));
		} finally {
			// Removes row 3 in case neither delete removed it.
			con.exec("delete from $[plat].hv_place where id=3", new String[0]);
		}
	}

	@Test
	public void requestWithoutObjectIdAnswersTheEntrysError() throws Exception {
		// With no objectId at all, the page answers failure with a message that begins with the
		// text checked below.
		JSONObject answer = new JSONObject(WebAppTestSupport.program(session, Map.of("DataPartMode", "model,data"), "GET"));
		assertFalse(answer.toString(), answer.getBoolean("success"));
		assertTrue(answer.toString(), answer.getString("message").startsWith("未传objectId"));
	}

	@Test
	public void calendarProgramAnswersItsEvents() throws Exception {
		JSONObject answer = answer("hv-c");
		// The cs and tpl keys mark calendar and kanban answers, and totalRecords counts both
		// tasks.
		assertTrue(answer.toString(), answer.has("cs") && answer.getInt("totalRecords") == 2);
		// Due dates come back with slashes in place of the stored dashes.
		assertRows(answer, "Plan", "2024/03/01", "Ship", "2024/03/05");
	}

	@Test
	public void kanbanProgramAnswersItsCards() throws Exception {
		JSONObject answer = answer("hv-k");
		assertTrue(answer.toString(), answer.has("tpl") && answer.getInt("totalRecords") == 2);
		assertRows(answer, "Plan", "todo", "Ship", "done");
	}

	/** The answer of a program exporting the rows whose title is the chosen one, with a row titled O'Brien at hand. */
	static String exportOfTitle(String objectId) throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// The doubled quote writes a single apostrophe into the title.
		con.exec("insert into $[plat].hv_task values (9,'O''Brien','2024-03-09','todo')", new String[0]);
		try {
			// exportData carries the raw title, apostrophe included, and listIsRenameItems names
			// the title column for the match.
			JSONObject answer = answer(objectId, "listIsRenameToIn", "#1___#2___=", "listIsRenameItems", "title", "exportData", "O'Brien");
			assertTrue(answer.toString(), answer.has("data"));
			return answer.getJSONArray("data").toString();
		} finally {
			con.exec("delete from $[plat].hv_task where id=9", new String[0]);
		}
	}

	@Test
	public void calendarExportOfAChosenTitleAnswersItsEventAlone() throws Exception {
		String data = exportOfTitle("hv-c");
		// Only the chosen row comes back, with neither of the two fixed tasks.
		assertTrue(data, data.contains("O'Brien") && !data.contains("Plan") && !data.contains("Ship"));
	}

	@Test
	public void kanbanExportOfAChosenTitleAnswersItsCardAlone() throws Exception {
		String data = exportOfTitle("hv-k");
		assertTrue(data, data.contains("O'Brien") && !data.contains("Plan") && !data.contains("Ship"));
	}

	@Test
	public void fileViewProgramAnswersItsFiles() throws Exception {
		// The file view answers its template and both tasks, just as the kanban does.
		JSONObject answer = answer("hv-f");
		assertTrue(answer.toString(), answer.has("tpl") && answer.getInt("totalRecords") == 2);
		assertRows(answer, "Plan", "todo", "Ship", "done");
	}
}
