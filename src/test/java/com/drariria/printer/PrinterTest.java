/*
 * Signs in once, seeds tables, queries and programs through the plat connection, then prints each
 * program through the print page and checks the strings on the first PDF page. start builds every
 * fixture before any test runs. print fetches the PDF and joins its page-one strings with pipes.
 * assertShows looks for whole cells in that text. All tests share the session and the seeded rows,
 * so a test that changes stored state, such as a saved layout, undoes it before it returns.
 */
package com.drariria.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.ProgramFixture;
import com.drariria.database.MetaFactory;
import com.drariria.util.UserData;
import com.drariria.workbench.ObjectManager;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfReader;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Programs of each kind (object tree node, prg_base, and the layout tables ctrl_lst, ctrl_input,
 * ctrl_subinput or ctrl_query over tables known by their metadata) printed to PDF by the print page
 * /ui/print.jcp with the printer PrinterFactory gives for the program type, with the session of the
 * seed user demo (id 10) signed in through the web application.
 */
public class PrinterTest {
	/**
	 * Session cookie value from the single sign-in, sent as KSESSIONID on every print request.
	 */
	private static String session;
	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.signIn();
		con = new Connection(KingleSystem.getConnection("plat"));
		// Goods table with two rows, Bolt 120 and Nut 75; most list tests expect exactly these
		// cells.
		ProgramFixture.table(con, "pr-t", "pr_goods (id int primary key, name varchar(40), qty int)", "(1,'Bolt',120),(2,'Nut',75)",
				"(1,'Id','id',4),(2,'Name','name',12),(3,'Qty','qty',4)");
		// Counts hold one row only, 37 for goods id 1, so the cross input print shows Nut with no
		// count beside it.
		ProgramFixture.table(con, "pr-tc", "pr_counts (id int primary key, goods_id int, counted int)", "(1,1,37)",
				"(1,'Id','id',4),(2,'Goods','goods_id',4),(3,'Counted','counted',4)");
		ProgramFixture.table(con, "pr-to", "pr_order (id int primary key, customer varchar(40))", "(7,'Acme')",
				"(1,'Order','id',4),(2,'Customer','customer',12)");
		// Order 7 owns Bolt and Nut, and Gear belongs to order 8, so the link input test can check
		// that lines of other orders stay out.
		ProgramFixture.table(con, "pr-tl", "pr_line (id int primary key, order_id int, item varchar(40), qty int)",
				"(1,7,'Bolt',120),(2,7,'Nut',75),(3,8,'Gear',9)", "(1,'Line','id',4),(2,'Order','order_id',4),(3,'Item','item',12),(4,'Qty','qty',4)");
		// Declares constraint fk of type F from pr-tl to pr-to; the detail insert that follows
		// pairs column 2 of pr-tl, order_id, with column 1 of pr-to, id.
		con.exec("insert into $[plat].meta_constraint (object_id,constraint_name,constraint_type,link_table) values ('pr-tl','fk','F','pr-to')",
				new String[0]);
		con.exec("insert into $[plat].meta_constraint_detail (object_id,constraint_name,column_id,link_column) values ('pr-tl','fk',2,1)",
				new String[0]);
		// Runs after both constraint inserts, so the link rows already exist when pr-tl's metadata
		// is loaded.
		MetaFactory.loadMetaTable(con, "pr-tl");
		ProgramFixture.query(con, "pr-q", "pr_goods", "('pr-q',0,'Item','tab1.name'),('pr-q',1,'Stock','tab1.qty')");
		ProgramFixture.query(con, "pr-cq", "pr_goods", "('pr-cq',0,'id','tab1.id'),('pr-cq',1,'name','tab1.name')");
		ProgramFixture.program(con, "pr-l", "2", "pr-t", "", "('pr-l',1,'2','pr-t','Name','300'),('pr-l',2,'3','pr-t','Qty','100')", null);
		ProgramFixture.program(con, "pr-i", "1", "pr-t", "", null, "('pr-i','pr-t','1',1,'10','false',''),('pr-i','pr-t','2',2,'1','false',''),"
				+ "('pr-i','pr-t','3',3,'10','false','')");
		ProgramFixture.program(con, "pr-n", "3", "pr-t", "", "('pr-n',1,'2','pr-t','Name','300'),('pr-n',2,'3','pr-t','Qty','100')",
				"('pr-n','pr-t','2',1,'1','false',''),('pr-n','pr-t','3',2,'10','false','')");
		ProgramFixture.program(con, "pr-c", "13", "pr-tc", "pr-cq", "('pr-c',1,'2','pr-tc','Goods','300'),('pr-c',2,'3','pr-tc','Counted','100')",
				"('pr-c','pr-tc','2',1,'10','false','id'),('pr-c','pr-tc','3',2,'10','false','')");
		// The same goods query with only the id column; pr-c1 prints these ids, 1 and 2, as the
		// values of its query rows.
		ProgramFixture.query(con, "pr-cq1", "pr_goods", "('pr-cq1',0,'id','tab1.id')");
		ProgramFixture.program(con, "pr-c1", "13", "pr-tc", "pr-cq1", "('pr-c1',1,'2','pr-tc','Goods','300'),('pr-c1',2,'3','pr-tc','Counted','100')",
				"('pr-c1','pr-tc','2',1,'10','false','id'),('pr-c1','pr-tc','3',2,'10','false','')");
		ProgramFixture.program(con, "pr-lq", "10", "", "pr-q", null, null);
		// Clears any ctrl_query rows the fixture left for pr-lq, then inserts the two sortable
		// columns Item and Stock with widths 300 and 100.
		con.exec("delete from $[plat].ctrl_query where object_id='pr-lq'", new String[0]);
		con.exec("insert into $[plat].ctrl_query (object_id,query_id,seq,item,sortable,width,hidden) values"
				+ " ('pr-lq','pr-q',1,'Item','true','300','false'),('pr-lq','pr-q',2,'Stock','true','100','false')", new String[0]);
		ProgramFixture.program(con, "pr-li", "6", "pr-to", "", null, "('pr-li','pr-to','1',1,'10','false',''),('pr-li','pr-to','2',2,'1','false',''),"
				+ "('pr-li','pr-tl','1',1,'10','true',''),('pr-li','pr-tl','2',2,'10','true',''),"
				+ "('pr-li','pr-tl','3',3,'1','false',''),('pr-li','pr-tl','4',4,'10','false','')");
		con.exec("delete from $[plat].ctrl_subinput where object_id='pr-li'", new String[0]);
		con.exec("insert into $[plat].ctrl_subinput (object_id,index_id,title,tab_id,same_level,render_type,not_null,collapsible,"
				+ "collapsed,height,ctrl_id) values ('pr-li',1,'Lines','pr-tl','false','1','false','false','false','','')", new String[0]);
		// Loads pr-li only after its subinput row, one section titled Lines over pr-tl, is in
		// place.
		ObjectManager.loadObject(con, "pr-li");
	}

	/**
	 * The strings the first page shows when the print page prints the program with the printer of its type, the first
	 * page of its list: the printers' font (UniGB-UCS2-H) writes them as UCS-2.
	 */
	static String print(String objectId, String programType, String... more) throws Exception {
		// Copies Map.of into a HashMap because Map.of is immutable and optional entries are added
		// below.
		Map<String, String> params = new HashMap<>(Map.of("objectId", objectId, "title", "Printed", "start", "0", "limit", "50"));
		if (programType != null)
			params.put("programType", programType);
		// Extra arguments are read as key and value pairs; an odd count leaves a key without a
		// value and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < more.length; i += 2)
			params.put(more[i], more[i + 1]);
		// Set after the extra pairs, so pageOrient is always H even if a caller passes its own
		// value.
		params.put("pageOrient", "H");
		HttpURLConnection con = WebAppTestSupport.open("/ui/print.jcp?" + WebAppTestSupport.form(params), "KSESSIONID=" + session);
		// Drops parameters such as a charset before comparing; a missing content type would throw
		// NullPointerException here.
		assertEquals("application/pdf", con.getContentType().split(";")[0]);
		// Only the content stream of page 1 is tokenised, so cells printed on later pages are not
		// seen.
		PRTokeniser tokens = new PRTokeniser(new PdfReader(con.getInputStream().readAllBytes()).getPageContent(1));
		// Puts a pipe before and after every string, giving for example
		// |Printed|Name|Qty|Bolt|120|Nut|75|, so each cell can be matched whole.
		StringBuilder text = new StringBuilder("|");
		while (tokens.nextToken())
			if (tokens.getTokenType() == PRTokeniser.TK_STRING)
				text.append(new String(tokens.getStringValue().getBytes("ISO-8859-1"), "UTF-16BE")).append('|');
		return text.toString();
	}

	static void assertShows(String text, String... cells) {
		// Matching |cell| rather than cell keeps 12 from matching inside 120; the whole text
		// serves as the failure message.
		for (String cell : cells)
			assertTrue(text, text.contains("|" + cell + "|"));
	}

	/** The print page takes the program type from the object tree when the request names none. */
	@Test
	public void listProgramPrintsItsRowsToPdf() throws Exception {
		assertShows(print("pr-l", null), "Printed", "Name", "Qty", "Bolt", "120", "Nut", "75");
	}

	@Test
	public void layoutTheUserSavedDecidesThePrintedColumns() throws Exception {
		// Saves a layout for pr-l through the program endpoint that has only the Qty column, at
		// width 100.
		WebAppTestSupport.program(session, Map.of("objectId", "pr-l", "fields", "[{\"header\":\"Qty\",\"width\":100}]"), "POST");
		try {
			String text = print("pr-l", "ProgramList");
			assertShows(text, "Qty", "120", "75");
			assertFalse(text, text.contains("Name") || text.contains("Bolt"));
		} finally {
			// Removes the layout for user 10, the signed-in seed user, so the other pr-l tests,
			// which expect both columns, never see it, whatever order they run in.
			UserData.delete("10", "ProgramList", "pr-l");
		}
	}

	/** Chart and map programs print their list; with no saved layout, with the list's own columns. */
	@Test
	public void chartAndMapProgramsPrintTheListWithoutASavedLayout() throws Exception {
		assertShows(print("pr-l", "ProgramChart"), "Printed", "Name", "Qty", "Bolt", "120", "Nut", "75");
		assertShows(print("pr-l", "ProgramMap"), "Printed", "Name", "Qty", "Bolt", "120", "Nut", "75");
	}

	@Test
	public void inputProgramPrintsItsRecordToPdf() throws Exception {
		// dataId 2 picks the Nut row; Bolt must be absent, so only that one record is printed.
		String text = print("pr-i", "ProgramInput", "pageType", "view", "dataId", "2");
		assertShows(text, "Printed", "Name", "Nut", "Qty", "75");
		assertFalse(text, text.contains("Bolt"));
	}

	@Test
	public void listInputProgramPrintsItsRowsToPdf() throws Exception {
		assertShows(print("pr-n", "ProgramListInput"), "Name", "Qty", "Bolt", "120", "Nut", "75");
	}

	@Test
	public void crossInputProgramPrintsQueryRowsWithTheirCountsToPdf() throws Exception {
		assertShows(print("pr-c", "ProgramCrossInput"), "Goods", "Counted", "Bolt", "37", "Nut");
	}

	/** With a one-column query, a query row without a saved row still shows its value. */
	@Test
	public void crossInputProgramOfOneColumnQueryPrintsEveryQueryValue() throws Exception {
		// Values 1 and 2 are the goods ids from the one-column query; 37 is the count saved for id
		// 1.
		assertShows(print("pr-c1", "ProgramCrossInput"), "Goods", "Counted", "1", "37", "2");
	}

	@Test
	public void listQueryProgramPrintsItsRowsToPdf() throws Exception {
		assertShows(print("pr-lq", "ProgramListQuery"), "Item", "Stock", "Bolt", "120", "Nut", "75");
	}

	@Test
	public void linkInputProgramPrintsRecordAndSubRowsToPdf() throws Exception {
		// dataId 7 chooses the order whose lines Bolt and Nut print below its customer; Gear, on
		// order 8, must be absent.
		String text = print("pr-li", "ProgramLinkInput", "dataId", "7");
		assertShows(text, "Customer", "Acme", "Item", "Qty", "Bolt", "120", "Nut", "75");
		assertFalse(text, text.contains("Gear"));
	}
}
