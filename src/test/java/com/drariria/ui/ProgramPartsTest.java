/*
 * Each part is driven directly against the plat database. A shared table pp-t over pp_goods (Bolt,
 * Nut and Gear in groups A, A and B) is made once in start(). Each test then writes its own
 * definition rows, drops any copy its factory holds, and reads the part back to check rows, titles
 * or SQL text. Trees get a hand-built Lanbeza whose request carries the signed-in session cookie,
 * while the calendar test goes through WebAppTestSupport.program with the same session. Definition
 * rows are deleted before they are inserted, so a test can run again over rows it left behind.
 */
package com.drariria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.Lanbeza;
import com.drariria.ProgramFixture;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.list.ListExtendCondition;
import com.drariria.ui.core.list.TopSearchBar;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.folder.ProgramFolder;
import com.drariria.ui.folder.ProgramFolderFactory;
import com.drariria.ui.grid.Grid;
import com.drariria.ui.tree.TreeFactory;
import com.drariria.ui.widget.parser.ListParser;
import com.drariria.workbench.widget.Widget;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Parts programs are built of, each over its own definition table, read with the session of the seed user
 * signed in through the web application: a tree control (ctrl_tree), program folders with their grants and a
 * user's favourites (prg_folder, prg_folder_auth, user_favorite), the top search bar (ctrl_search) of a calendar
 * program (ctrl_calendar) on the program page, the text a list widget shows for a key, and the release of a page's
 * connections.
 */
public class ProgramPartsTest {
	/**
	 * Session id set by start(). Both the cookie in lanbeza() and the program page calls read it,
	 * so start() must run before any test.
	 */
	private static String session;

	/** The plat connection of this thread; a tree closes it when it has answered, as at the end of a request. */
	private static Connection plat() throws Exception {
		return new Connection(KingleSystem.getConnection("plat"));
	}

	/** The Lanbeza a page gets for a GET of the session with these parameters, name then value (no page reaches the tree). */
	private static Lanbeza lanbeza(String... params) {
		// Parameters come as name-value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// at the last name, and a repeated name keeps its last value; lanbeza("level_num", "2")
		// maps level_num to 2.
		Map<String, String> values = new java.util.HashMap<>();
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		// The handler answers false or 0 for boolean and int methods because a proxy whose handler
		// returns null for a primitive return type throws NullPointerException. Every other method
		// gets null.
		Object response = Proxy.newProxyInstance(ProgramPartsTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		// The request answers GET, the mapped parameters (null for a name not given), one
		// KSESSIONID cookie holding the signed-in session and the tree servlet path. Any other
		// method falls back to the same defaults as the response.
		Object request = Proxy.newProxyInstance(ProgramPartsTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getMethod") ? "GET" : m.getName().equals("getParameter") ? values.get(a[0])
						: m.getName().equals("getCookies") ? new Cookie[] { new Cookie("KSESSIONID", session) }
						: m.getName().equals("getServletPath") ? "/ui/tree.jcp" : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		HttpServletResponse res = (HttpServletResponse) response;
		// One proxy response backs both the Kingle request and the Kingle response.
		return new Lanbeza(new KingleServletRequest((HttpServletRequest) request, res), new KingleServletResponse(res));
	}

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.signIn();
		Connection con = plat();
		// Each column row is (id, title, column name, type code). The type code is the
		// java.sql.Types value of the column's SQL type: 4 for int, 12 for varchar. Later tests
		// refer to columns by these ids, for example 3 for grp.
		ProgramFixture.table(con, "pp-t", "pp_goods (id int primary key, name varchar(40), grp varchar(10))",
				"(1,'Bolt','A'),(2,'Nut','A'),(3,'Gear','B')", "(1,'Id','id',4),(2,'Name','name',12),(3,'Group','grp',12)");
	}

	@Test
	public void treeListsTheRowsOfItsFirstLevel() throws Exception {
		Connection con = plat();
		// The single level-1 row titles nodes by name, exports id, imports grp and orders by id
		// with order_type '1', which the assertions below show as ascending.
		con.exec("delete from $[plat].ctrl_tree where module_id='pp-tree'", new String[0]);
		con.exec("insert into $[plat].ctrl_tree (module_id,level_num,tree_type,datasource,tab_id,titleitem_id,exportitem,importitem,"
				+ "order_column,order_type,sql_extend,data_auth) values ('pp-tree',1,'1','plat','pp-t','name','id','grp','id','1','','')",
				new String[0]);
		// remove drops any tree held for this module id, so getTree builds the tree from the row
		// just written.
		TreeFactory.getInstance().remove("pp-tree");
		Lanbeza lanbeza = lanbeza();
		// Rows come back in id order: 1 Bolt, 2 Nut, 3 Gear. The assertions read column 0 as the
		// title item (name) and column 2 as the import item (grp), so row 2 gives Gear and B.
		String[][] rows = TreeFactory.getInstance().getTree(con, "pp-tree").getData(lanbeza, con);
		assertEquals(3, rows.length);
		assertEquals("Bolt", rows[0][0]);
		assertEquals("Gear", rows[2][0]);
		assertEquals("B", rows[2][2]);
	}

	@Test
	public void treeWithoutOrderColumnListsItsRoot() throws Exception {
		Connection con = plat();
		// This row differs from pp-tree only in its empty order_column, and all three rows must
		// still come back.
		con.exec("delete from $[plat].ctrl_tree where module_id='pp-tree0'", new String[0]);
		con.exec("insert into $[plat].ctrl_tree (module_id,level_num,tree_type,datasource,tab_id,titleitem_id,exportitem,importitem,"
				+ "order_column,order_type,sql_extend,data_auth) values ('pp-tree0',1,'1','plat','pp-t','name','id','grp','','1','','')",
				new String[0]);
		TreeFactory.getInstance().remove("pp-tree0");
		String[][] rows = TreeFactory.getInstance().getTree(con, "pp-tree0").getData(lanbeza(), con);
		assertEquals(3, rows.length);
	}

	/** Expanding a node of a three-level tree lists only the rows of the next level that its data right grants. */
	@Test
	public void treeNodeListsOnlyTheGrantedRowsOfItsChildLevel() throws Exception {
		Connection con = plat();
		ProgramFixture.table(con, "pp-ti", "pp_item (id int primary key, name varchar(40), grp varchar(10), dept varchar(10))",
				"(1,'Bolt','A','0'),(2,'Nut','A','7')", "(1,'Id','id',4),(2,'Name','name',12),(3,'Group','grp',12),(4,'Dept','dept',12)");
		// Only column 4 (dept) gets special_set 106, and loadMetaTable re-reads pp-ti so the tree
		// sees it. With level 2 carrying data_auth '2', the test expects Bolt (dept 0) but not Nut
		// (dept 7).
		con.exec("update $[plat].meta_column set special_set=106 where object_id='pp-ti' and id=4", new String[0]);
		MetaFactory.loadMetaTable(con, "pp-ti");
		con.exec("delete from $[plat].ctrl_tree where module_id='pp-tree3'", new String[0]);
		// Level 1 groups pp-t by grp, level 2 lists pp-ti rows under the data right, and level 3
		// lists pp-t again. No level sets an order column.
		con.exec("insert into $[plat].ctrl_tree (module_id,level_num,tree_type,datasource,tab_id,titleitem_id,exportitem,importitem,"
				+ "order_column,order_type,sql_extend,data_auth) values ('pp-tree3',1,'1','plat','pp-t','grp','grp','grp','','','',''),"
				+ "('pp-tree3',2,'1','plat','pp-ti','name','id','grp','','','','2'),('pp-tree3',3,'1','plat','pp-t','name','grp','id','','','','')",
				new String[0]);
		TreeFactory.getInstance().remove("pp-tree3");
		String[][] rows = TreeFactory.getInstance().getTree(con, "pp-tree3")
				.getData(lanbeza("type", "1", "parenttype", "1", "level_num", "2", "_id", "A__1"), con);
		assertEquals(1, rows.length);
		assertEquals("Bolt", rows[0][0]);
	}

	@Test
	public void gridSortedTwiceKeepsOneOrderClause() throws Exception {
		Connection con = plat();
		// A grid over a plain select of pp_goods with table id pp-g and two columns. The same
		// instance serves both sorted reads.
		Grid grid = new Grid("select id,name from pp_goods", "pp-g", new String[] { "id", "name" });
		assertEquals("Bolt", grid.getData(con, new String[0], 0, 10, "asc", "id")[0][1]);
		// Rows 0 to 10 cover all three goods. Ascending by id puts 1 Bolt first, descending puts 3
		// Gear first, and the second result only holds if the first call's order does not stay on
		// the query.
		assertEquals("Gear", grid.getData(con, new String[0], 0, 10, "desc", "id")[0][1]);
		// The count with no parameters is all three rows, whatever paging getData used.
		assertEquals(3, grid.getTotalCount(con, new String[0]));
	}

	@Test
	public void folderShowsTheGrantedFoldersTheirProgramsAndFavourites() throws Exception {
		Connection con = plat();
		con.exec("delete from $[plat].prg_folder where object_id='pp-f'", new String[0]);
		// This clears the grants of every folder whose id starts with pp-, not only those under
		// pp-f.
		con.exec("delete from $[plat].prg_folder_auth where forder_id like 'pp-%'", new String[0]);
		con.exec("delete from $[plat].user_favorite where id='pp-f'", new String[0]);
		// pp-f1 Stock and pp-f2 Hidden sit at the root (parent 0), and pp-f3 Counts sits under
		// pp-f1. Only pp-f1 gets a grant, for dept 0 and user 10.
		con.exec("insert into $[plat].prg_folder (id,object_id,parent_id,dir_name,seq) values ('pp-f1','pp-f','0','Stock',1),"
				+ "('pp-f2','pp-f','0','Hidden',2),('pp-f3','pp-f','pp-f1','Counts',1)", new String[0]);
		con.exec("insert into $[plat].prg_folder_auth (forder_id,dept_id,user_id) values ('pp-f1','0','10')", new String[0]);
		con.exec("insert into $[plat].user_favorite (id,user_id,object_id,prg_title,prg_type,create_time) values"
				+ " ('pp-f','10','pp-l','Goods','2',now())", new String[0]);
		ProgramFixture.program(con, "pp-l", "2", "pp-t", "", null, null);
		// The program is moved into the sub-folder pp-f3 after ProgramFixture makes it.
		con.exec("update $[plat].prg_base set prg_folder='pp-f3' where object_id='pp-l'", new String[0]);
		// Any held folder tree is dropped so the rows written above are read.
		ProgramFolderFactory.getInstance().remove("pp-f");
		ProgramFolder folder = ProgramFolderFactory.getInstance().getProgramFolder("pp-f");
		// The root holds two folders, but only the granted Stock reaches dept 0 and user 10, so
		// there is one node.
		assertEquals(1, folder.getSubNode("0", "10").length);
		assertEquals("Stock", folder.getSubNode("0", "10")[0].getTitle());
		assertEquals("pp-l", folder.getNode("pp-f3").getProgramArray()[0][0]);
		assertEquals("Goods", folder.getFavorite("10").get(0)[1]);
		// A user with no favourite rows counts 0 instead of failing.
		assertEquals(0, folder.getFavoriteSize("pp-nobody"));
	}

	/** A condition tree sent by the page is built of the table's columns and known operators; another name is refused. */
	@Test
	public void extendConditionTakesOnlyTheTablesColumns() throws Exception {
		MetaTable mt = MetaFactory.getObject("pp-t");
		String tree = "{\"action\":\"or\",\"children\":[{\"leaf\":true,\"name\":\"name\",\"action\":\"=\",\"value\":\"Nut\"},"
				+ "{\"leaf\":true,\"name\":\"%s\",\"action\":\"=\",\"value\":\"B\"}]}";
		// The template's %s sets the second leaf's column. grp is column 3 of pp-t, so both leaves
		// become columns of alias a joined by or.
		assertEquals("(a.name = 'Nut' or a.grp = 'B')", ListExtendCondition.praseSql(String.format(tree, "grp"), mt, "a").toString());
		try {
			// colour is not a column of pp-t. If no JSONException comes, fail reports the SQL that
			// was built; fail throws AssertionError, which the catch below does not take.
			fail(ListExtendCondition.praseSql(String.format(tree, "colour"), mt, "a").toString());
		} catch (JSONException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("colour"));
		}
	}

	/** A transaction whose commit fails when the page's connections are released is reported, not taken as saved. */
	@Test
	public void releaseReportsACommitThatFails() throws Exception {
		Connection con = plat();
		con.setAutoCommit(false);
		// The primary key is checked only at commit, so the duplicate insert below succeeds. The
		// table drops itself when the transaction ends.
		con.exec("create temp table pp_lot (id int primary key deferrable initially deferred) on commit drop", new String[0]);
		con.exec("insert into pp_lot values (1),(1)", new String[0]);
		Param param = new Param();
		param.addConnection("plat", con);
		try {
			// closeAllConnection commits the registered connection. The deferred key check fails
			// there and must surface as KingleException.
			param.closeAllConnection();
			fail("a failed commit was taken as done");
		} catch (KingleException e) {
			// The connection is closed even after the failed commit.
			assertTrue(con.isClosed());
		}
	}

	@Test
	public void calendarShowsItsTopSearchBarAndFiltersByIt() throws Exception {
		Connection con = plat();
		ProgramFixture.program(con, "pp-c", "21", "pp-t", "", null, null);
		con.exec("delete from $[plat].ctrl_calendar where object_id='pp-c'", new String[0]);
		con.exec("delete from $[plat].ctrl_search where module_id='pp-c'", new String[0]);
		con.exec("insert into $[plat].ctrl_calendar (object_id,title_column) values ('pp-c','2')", new String[0]);
		// search_item '3' is column 3 of pp-t (grp), titled Group, with no default value or
		// widget.
		con.exec("insert into $[plat].ctrl_search (module_id,index_id,search_item,tab_id,search_title,default_value,widget_id)"
				+ " values ('pp-c',1,'3','pp-t','Group','','')", new String[0]);
		// rebuildMap reloads the search definitions from the database so the new ctrl_search row
		// counts.
		TopSearchBar.getInstance().rebuildMap(con);
		String model = WebAppTestSupport.program(session, Map.of("objectId", "pp-c"), "GET");
		// The model shows the bar's label as its title followed by a colon.
		assertTrue(model, model.contains("\"Group:\""));
		// A filter key names a column as the table id, then MetaFactory.idDelimiter, then the
		// column id.
		String item = "pp-t" + MetaFactory.idDelimiter + "3";
		String data = WebAppTestSupport.program(session, Map.of("objectId", "pp-c",
				"DataPartMode", "puredata", "filter", "{\"" + item + "\":\"B\"}"), "GET");
		// Only Gear is in group B, so Bolt of group A must be filtered out.
		assertTrue(data, data.contains("Gear") && !data.contains("Bolt"));
	}

	/**
	 * A list widget with an order-by item shows the signed column of its table's row for a key of a table linked to it,
	 * and nothing for a key with no row.
	 */
	@Test
	public void listWidgetWithOrderByShowsTheTextOfAKey() throws Exception {
		Connection con = plat();
		ProgramFixture.table(con, "pp-wg", "pp_wgroup (code varchar(10) primary key, title varchar(40))", "('A','Fasteners'),('B','Gears')",
				"(1,'Code','code',12),(2,'Title','title',12)");
		// Row 1 of pp-wr points at group B.
		ProgramFixture.table(con, "pp-wr", "pp_wref (id int primary key, grp varchar(10))", "(1,'B')", "(1,'Id','id',4),(2,'Group','grp',12)");
		con.exec("delete from $[plat].meta_appendix where object_id='pp-wg'", new String[0]);
		// Column 2 of pp-wg (title) is marked with signflag 1; this is the signed column the
		// widget shows.
		con.exec("insert into $[plat].meta_appendix (object_id,column_id,field_name,data_type,value) values ('pp-wg',2,'signflag',12,'1')",
				new String[0]);
		// A foreign key fk runs from pp-wr to pp-wg. Its detail pairs pp-wr column 2 (grp) with
		// pp-wg column 1 (code).
		con.exec("insert into $[plat].meta_constraint (object_id,constraint_name,constraint_type,link_table,delete_flag) values ('pp-wr','fk','F','pp-wg',0)",
				new String[0]);
		con.exec("insert into $[plat].meta_constraint_detail (object_id,constraint_name,column_id,link_column) values ('pp-wr','fk',2,1)",
				new String[0]);
		// Both tables are reloaded so their metadata holds the appendix and the key.
		MetaFactory.loadMetaTable(con, "pp-wg");
		MetaFactory.loadMetaTable(con, "pp-wr");
		// widget_base's columns: tab1_id is the widget table, orderbyitem and orderby its order.
		String[] ws = new String[26];
		Arrays.fill(ws, "");
		// Index 9 holds the widget table, and indexes 18 and 19 order by column 2 (title)
		// descending. Every other field stays empty rather than null.
		ws[9] = "pp-wg";
		ws[18] = "2";
		ws[19] = "desc";
		Param param = new Param();
		param.put("plat", con);
		// Key B of pp-wr is found through the link as row B of pp-wg, whose signed title is Gears.
		// Key Z has no row and gives an empty string.
		assertEquals("Gears", new ListParser().parseText(param, new Widget(ws, null), "pp-wr", "B"));
		assertEquals("", new ListParser().parseText(param, new Widget(ws, null), "pp-wr", "Z"));
	}
}
