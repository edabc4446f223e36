package com.drariria.ui;

import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.workbench.program.ProgramType;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calendar, kanban and file view programs over one table, with their layout rows in ctrl_calendar,
 * ctrl_kanban and ctrl_fileview, answering their model and data through the program entry.
 */
public class ProgramViewsTest {
	private static String session;

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		ProgramFixture.table(con, "hv-t", "hv_task (id int primary key, title varchar(40), due date, state varchar(20))",
				"(1,'Plan','2024-03-01','todo'),(2,'Ship','2024-03-05','done')",
				"(1,'Id','id',4),(2,'Title','title',12),(3,'Due','due',91),(4,'State','state',12)");
		for (String t : new String[] { "ctrl_calendar", "ctrl_kanban", "ctrl_fileview" })
			con.exec("delete from $[plat]." + t + " where object_id like 'hv-%'", new String[0]);
		ProgramFixture.program(con, "hv-c", String.valueOf(ProgramType.CALENDAR.getValue()), "hv-t", "", null, null);
		con.exec("insert into $[plat].ctrl_calendar (object_id,start_column,end_column,title_column,initial_view,full_day,style_detail)"
				+ " values ('hv-c','3','3','2','month','true','{}')", new String[0]);
		ProgramFixture.program(con, "hv-k", String.valueOf(ProgramType.KANBAN.getValue()), "hv-t", "", null, null);
		con.exec("insert into $[plat].ctrl_kanban (object_id,template,list_col,mini_width,read_only) values ('hv-k','{title}','2,4','200','false')",
				new String[0]);
		ProgramFixture.program(con, "hv-f", String.valueOf(ProgramType.FILEVIEW.getValue()), "hv-t", "",
				"('hv-f',1,'2','hv-t','Title','200'),('hv-f',2,'4','hv-t','State','100')", null);
		con.exec("insert into $[plat].ctrl_fileview (object_id,template,thumb_width,thumb_height,desc_col,view_width,view_height)"
				+ " values ('hv-f','{title}',80,60,'2',90,90)", new String[0]);
	}

	/** The program's answer to a page asking for its model and data, as JSON. */
	static JSONObject answer(String objectId) throws Exception {
		return new JSONObject(WebAppTestSupport.programAnswer(
				WebAppTestSupport.programParam(session, Map.of("objectId", objectId, "DataPartMode", "model,data")), "GET"));
	}

	static void assertRows(JSONObject answer, String... cells) {
		String data = answer.getJSONArray("data").toString();
		for (String cell : cells)
			assertTrue(data, data.contains("\"" + cell + "\""));
	}

	@Test
	public void calendarProgramAnswersItsEvents() throws Exception {
		JSONObject answer = answer("hv-c");
		assertTrue(answer.toString(), answer.has("cs") && answer.getInt("totalRecords") == 2);
		assertRows(answer, "Plan", "2024/03/01", "Ship", "2024/03/05");
	}

	@Test
	public void kanbanProgramAnswersItsCards() throws Exception {
		JSONObject answer = answer("hv-k");
		assertTrue(answer.toString(), answer.has("tpl") && answer.getInt("totalRecords") == 2);
		assertRows(answer, "Plan", "todo", "Ship", "done");
	}

	@Test
	public void fileViewProgramAnswersItsFiles() throws Exception {
		JSONObject answer = answer("hv-f");
		assertTrue(answer.toString(), answer.has("tpl") && answer.getInt("totalRecords") == 2);
		assertRows(answer, "Plan", "todo", "Ship", "done");
	}
}
