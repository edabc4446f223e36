/*
 * Exercises workbench parts both through program requests made with one signed-in session and
 * through direct calls. The parts covered are unit conversion in a list, the attachments sub input
 * of a link input, Program loading with blank settings, and UserData saves and deletes. Fixtures
 * are written straight into the plat, cert and utils tables. Most tests delete their rows first,
 * so a rerun starts clean. session and con are set once in start and shared by every test.
 */
package com.drariria.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.database.MetaFactory;
import com.drariria.util.UserData;
import com.drariria.workbench.program.Program;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSession;
import com.evdedex.core.KingleSystem;
import com.evdedex.core.SessionContext;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Workbench parts read through the programs that use them on the program page, with the session of the seed user demo (id 10). */
public class WorkbenchPartsTest {
	private static String session;
	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.signIn();
		con = new Connection(KingleSystem.getConnection("plat"));
	}

	/**
	 * Sends a program request with the shared session and returns the answer text.
	 */
	static String request(Map<String, String> params, String method) throws Exception {
		return WebAppTestSupport.program(session, params, method);
	}

	/** The header names the column's unit; the values come converted to the unit the user saved for the column. */
	@Test
	public void listColumnWithAUnitShowsItsValuesInTheUnitTheUserChose() throws Exception {
		// Unit rows are removed before their group, and the group is then created again.
		con.exec("delete from $[plat].unit where group_id='hu-mass'", new String[0]);
		con.exec("delete from $[plat].unit_group where id='hu-mass'", new String[0]);
		con.exec("insert into $[plat].unit_group (id,name,system_id,descripction) values ('hu-mass','Mass','0','')", new String[0]);
		// "offset" is quoted because it is a reserved word in PostgreSQL. kg has factor 1 and g
		// has factor 0.001.
		con.exec("insert into $[plat].unit (id,group_id,name,description,factor,\"offset\",is_native,metric_default,imperial_default) values"
				+ " ('hu-kg','hu-mass','kg','',1,0,'true','true','false'),('hu-g','hu-mass','g','',0.001,0,'false','false','false')",
				new String[0]);
		ProgramFixture.table(con, "hu-t", "hu_goods (id int primary key, name varchar(40), qty int)", "(1,'Bolt',120),(2,'Nut',75)",
				"(1,'Id','id',4),(2,'Name','name',12),(3,'Qty','qty',4)");
		// Gives column 3, qty, the unit hu-kg. The reload after it lets the cached table metadata
		// see the unit.
		con.exec("update $[plat].meta_column set unit='hu-kg' where object_id='hu-t' and id=3", new String[0]);
		MetaFactory.loadMetaTable(con, "hu-t");
		ProgramFixture.program(con, "hu-l", "2", "hu-t", "", "('hu-l',1,'2','hu-t','Name','300'),('hu-l',2,'3','hu-t','Qty','100')", null);
		Map<String, String> get = Map.of("objectId", "hu-l", "programType", "ProgramList", "DataPartMode", "model,data", "start", "0",
				"limit", "50");
		// Saves this user's field settings: the first column is unchanged and the second column,
		// Qty, is shown in hu-g.
		request(Map.of("objectId", "hu-l", "fields", "[{},{\"unit\":\"hu-g\"}]"), "POST");
		try {
			String page = request(get, "GET");
			// The header keeps the column's unit, kg. The values come in grams: 120 / 0.001 =
			// 120000 and 75 / 0.001 = 75000.
			assertTrue(page, page.contains("Qty(kg)") && page.contains("120000") && page.contains("75000"));
		} finally {
			// Removes the settings saved for user 10, so other tests see the default units.
			UserData.delete("10", "ProgramList", "hu-l");
		}
	}

	/** The attachments sub input reads its directory from the system's tree (SysFactory), its rows from the files of the record. */
	@Test
	public void linkInputShowsTheRecordsAttachmentsOfItsSystemDirectory() throws Exception {
		// Creates the system hu-sys in object_base and system_base, with the directory hu-dir
		// under it.
		con.exec("delete from $[plat].object_base where object_id='hu-sys'", new String[0]);
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('hu-sys','0',0,'hu-sys')",
				new String[0]);
		con.exec("delete from $[plat].system_base where system_id='hu-sys'", new String[0]);
		con.exec("insert into $[plat].system_base (system_id,system_name,system_pname,creator) values ('hu-sys','Sys','husys','1')",
				new String[0]);
		con.exec("delete from $[plat].system_dir where system_id='hu-sys'", new String[0]);
		con.exec("insert into $[plat].system_dir (dir_id,system_id,parent_id,dir_name,dir_type,seq,son,create_date) values"
				+ " ('hu-dir','hu-sys','hu-sys','Papers',1,1,0,now())", new String[0]);
		// Loads the system into the object tree before the program is moved under it.
		ObjectManager.loadObject(con, "hu-sys");
		ProgramFixture.table(con, "hu-to", "hu_order (id int primary key, customer varchar(40))", "(7,'Acme')",
				"(1,'Order','id',4),(2,'Customer','customer',12)");
		ProgramFixture.table(con, "hu-tp", "hu_paper (id int primary key, order_id int)", "(1,7)", "(1,'Paper','id',4),(2,'Order','order_id',4)");
		ProgramFixture.program(con, "hu-li", "6", "hu-to", "", null, "('hu-li','hu-to','1',1,'10','false',''),('hu-li','hu-to','2',2,'1','false',''),"
				+ "('hu-li','hu-tp','1',1,'10','true',''),('hu-li','hu-tp','2',2,'10','true','')");
		con.exec("delete from $[plat].ctrl_subinput where object_id='hu-li'", new String[0]);
		// The sub input of type 'attach' ties tab hu-tp to directory hu-dir, which is where its
		// rows are read from.
		con.exec("insert into $[plat].ctrl_subinput (object_id,index_id,title,tab_id,same_level,render_type,not_null,collapsible,collapsed,"
				+ "height,ctrl_id,dir_id) values ('hu-li',1,'Papers','hu-tp','attach','1','false','false','false','','','hu-dir')", new String[0]);
		// Moves the program under hu-sys and reloads it, so its system, and with it the directory,
		// can be found.
		con.exec("update $[plat].object_base set parent_id='hu-sys' where object_id='hu-li'", new String[0]);
		ObjectManager.loadObject(con, "hu-li");
		Connection utils = new Connection(KingleSystem.getConnection("utils"));
		utils.exec("delete from $[utils].files where file_id='hu-f'", new String[0]);
		// data_id 7 matches order 7 and the dataId sent in the request, so this file belongs to
		// that record.
		utils.exec("insert into $[utils].files (file_id,forder_id,file_name,file_type,file_size,create_user,create_time,update_user,update_time,"
				+ "cat_id1,cat_id2,data_id) values ('hu-f','7','contract.pdf','application/pdf','10','1',now(),'1',now(),'','','7')", new String[0]);
		utils.close();
		String page = request(Map.of("objectId", "hu-li", "programType", "ProgramLinkInput", "DataPartMode", "attach", "dataId", "7"), "GET");
		assertTrue(page, page.contains("contract.pdf"));
	}

	/** A program whose default_show and label_width are blank keeps their defaults and still reads its later settings and properties. */
	@Test
	public void programWithBlankDefaultShowAndLabelWidthLoadsItsLaterSettings() throws Exception {
		con.exec("delete from $[plat].prg_base where object_id='hu-blank'", new String[0]);
		con.exec("delete from $[plat].prg_property where object_id='hu-blank'", new String[0]);
		// default_show and label_width are left out of the insert, so Program has to fall back to
		// its defaults for them.
		con.exec("insert into $[plat].prg_base (object_id,prglogic_name,prgtype,event_name,enable_chart_menu,quality_type,upper_height)"
				+ " values ('hu-blank','Blank',2,'','y','q1','120')", new String[0]);
		con.exec("insert into $[plat].prg_property (object_id,property_name,property_value) values ('hu-blank','pageSize','30')", new String[0]);
		try {
			Program program = new Program(con, "hu-blank");
			// 0 and 200 are the defaults Program keeps when these columns are blank.
			assertEquals(0, program.defaultShow);
			assertEquals(200, program.labelWidth);
			assertEquals("q1", program.qualityType);
			// The stored text '120' is read as the int 120.
			assertEquals(120, program.upperHeight);
			// Properties come from prg_property, which is read after the base row.
			assertEquals("30", program.getProperty("pageSize"));
		} finally {
			con.exec("delete from $[plat].prg_base where object_id='hu-blank'", new String[0]);
			con.exec("delete from $[plat].prg_property where object_id='hu-blank'", new String[0]);
		}
	}

	/** Deleting a key whose rows were saved under several names clears it, so the next save is stored again. */
	@Test
	public void userDataKeySavedUnderSeveralNamesIsGoneAfterItsDelete() throws Exception {
		// Clears this user's rows so the checks below see only what this test writes.
		con.exec("delete from $[cert].user_data where user_id='wb-ud1'", new String[0]);
		// Two rows with the same category and key but different names. The delete without a name
		// has to remove both.
		UserData.set("wb-ud1", "ListSearch", "wb-l", "first", "a");
		UserData.set("wb-ud1", "ListSearch", "wb-l", "second", "b");
		UserData.delete("wb-ud1", "ListSearch", "wb-l");
		assertFalse(UserData.has("wb-ud1", "ListSearch", "wb-l"));
		// Saved without a name; it must be stored even though the key had rows before.
		UserData.set("wb-ud1", "ListSearch", "wb-l", "c");
		assertEquals("c", UserData.get("wb-ud1", "ListSearch", "wb-l"));
		con.exec("delete from $[cert].user_data where user_id='wb-ud1'", new String[0]);
	}

	/** Deleting one category keeps the settings of a category whose name ends with it. */
	@Test
	public void userDataCategoryDeleteKeepsOtherCategories() throws Exception {
		con.exec("delete from $[cert].user_data where user_id='wb-ud2'", new String[0]);
		UserData.set("wb-ud2", "ProgramList", "wb-l", "a");
		// "List" is a suffix of "ProgramList", so a delete that matched by suffix would wrongly
		// clear both.
		UserData.set("wb-ud2", "List", "wb-l", "b");
		UserData.delete("wb-ud2", "List");
		assertTrue(UserData.has("wb-ud2", "ProgramList", "wb-l"));
		UserData.set("wb-ud2", "ProgramList", "wb-l", "c");
		// Exactly one row means the second ProgramList save updated the existing row instead of
		// adding one.
		assertEquals(1, con.get("select value from $[cert].user_data where user_id='wb-ud2'", new String[0]).length);
		assertEquals("c", UserData.get("wb-ud2", "ProgramList", "wb-l"));
		con.exec("delete from $[cert].user_data where user_id='wb-ud2'", new String[0]);
	}

	/** When one of a user's two sessions ends, a later save still updates the user's row instead of adding a second one. */
	@Test
	public void userDataSaveAfterOneOfTwoSessionsEndsUpdatesItsRow() throws Exception {
		con.exec("delete from $[cert].user_data where user_id='wb-ud3'", new String[0]);
		SessionContext sessions = KingleSystem.getSessionContext();
		// Two sessions of the same user, so ending one leaves the user signed in through the
		// other.
		KingleSession first = sessions.createSession("wb-ud3"), second = sessions.createSession("wb-ud3");
		UserData.set("wb-ud3", "ProgramList", "wb-l", "a");
		sessions.destroySession(first);
		UserData.set("wb-ud3", "ProgramList", "wb-l", "b");
		// Exactly one row means the save after the first session ended updated the row rather than
		// inserting again.
		assertEquals(1, con.get("select value from $[cert].user_data where user_id='wb-ud3'", new String[0]).length);
		sessions.destroySession(second);
		con.exec("delete from $[cert].user_data where user_id='wb-ud3'", new String[0]);
	}
}
