/*
 * Builds and changes physical tables through MetaTableDesigner on a started platform. A clean step
 * runs before and after each test and removes the five fixed ids' metadata and object rows, the
 * physical tables and SYSTEM's sys_log entries. The first test inserts metadata rows by hand,
 * loads them into MetaFactory and builds the tables, then the primary keys, then the foreign key.
 * The second creates a table with MetaTableDesigner.create under an application node, then adds,
 * alters, moves and drops columns. It checks both the cached MetaTable and information_schema.
 */
package com.drariria.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drariria.Connection;
import com.drariria.database.util.BaseException;
import com.drariria.workbench.ObjectManager;
import com.evdedex.WebAppTestSupport;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MetaTableDesigner building physical tables from the metadata the way Install does it: first all
 * tables, then their primary keys, then their foreign keys. The platform is started with its own
 * config, which maps $[plat] to a schema of the kingle database.
 */
public class MetaTableDesignerTest {
	/**
	 * Fixed object ids shared by both tests; the clean step deletes rows for all five.
	 */
	private static final String PARENT = "coredb-test-parent";
	private static final String CHILD = "coredb-test-child";
	private static final String SYSTEM = "coredb-test-system";
	private static final String APP = "coredb-test-app";
	private static final String DEMO = "coredb-test-demo";

	@BeforeClass
	public static void start() {
		WebAppTestSupport.startPlatform();
		MetaFactory.initialize();
	}

	/**
	 * Running before and after each test removes what a failed earlier run left behind and leaves
	 * nothing for the next.
	 */
	@Before
	@After
	public void clean() throws Exception {
		Connection con = ObjectManager.getConnection("plat");
		try {
			// The child is listed before the parent because the child's foreign key references the
			// parent table.
			con.exec("drop table if exists $[plat].core_db_child, $[plat].core_db_parent, $[plat].core_db_demo");
			for (String t : new String[] { "meta_constraint_detail", "meta_constraint", "meta_appendix", "meta_column",
					"meta_table", "object_base" }) {
				// Deletes each metadata table's rows for the five ids; ids with no rows simply
				// delete nothing.
				con.exec("delete from $[plat]." + t + " where object_id in (?,?,?,?,?)",
						new String[] { PARENT, CHILD, DEMO, APP, SYSTEM });
			}
			// SYSTEM's sys_log rows are counted in the second test, so old ones would break its
			// count of 7.
			con.exec("delete from $[plat].sys_log where system_id=?", new String[] { SYSTEM });
		} finally {
			con.close();
		}
	}

	/**
	 * Returns the first column of the single result row; count(*) always yields one row, and null
	 * params bind nothing.
	 */
	private static String count(Connection con, String sql, String[] params) throws Exception {
		return con.getRow(sql, params)[0];
	}

	@Test
	public void createsTablesKeysAndForeignKeysFromMetadata() throws Exception {
		Connection con = ObjectManager.getConnection("plat");
		try {
			String column = "insert into $[plat].meta_column (object_id,id,lname,pname,data_type,length,not_null,default_value,special_set,unit,decimal_digits,column_index) values (?,?,?,?,?,?,?,?,?,?,?,?)";
			con.exec("insert into $[plat].meta_table (object_id,lname,pname,type,dblink,auth) values (?,?,?,?,?,?)",
					new String[][] { { PARENT, "parent", "core_db_parent", "2", "plat", "false" },
							{ CHILD, "child", "core_db_child", "2", "plat", "false" } });
			con.exec(column, new String[][] { { PARENT, "1", "id", "id", "4", "8", "true", "", "0", "", "0", "0" },
					{ PARENT, "2", "name", "name", "12", "40", "false", "", "0", "", "0", "1" },
					{ CHILD, "1", "id", "id", "4", "8", "true", "", "0", "", "0", "0" },
					{ CHILD, "2", "parent", "parent_id", "4", "8", "false", "", "0", "", "0", "1" },
					{ CHILD, "3", "day", "day", "91", "16", "false", "", "0", "", "0", "2" } });
			// The foreign key row names PARENT's object id as link_table; its detail row below
			// ties child column 2 to parent column 1.
			con.exec("insert into $[plat].meta_constraint (object_id,constraint_name,constraint_type,link_table,delete_flag) values (?,?,?,?,?)",
					new String[][] { { PARENT, "PK_core_db_parent", "P", "", "1" }, { CHILD, "PK_core_db_child", "P", "", "1" },
							{ CHILD, "FK_core_db_child", "F", PARENT, "0" } });
			// column_id is the constrained column's id; link_column is the referenced column's id,
			// 0 for key constraints.
			con.exec("insert into $[plat].meta_constraint_detail (object_id,constraint_name,column_id,link_column) values (?,?,?,?)",
					new String[][] { { PARENT, "PK_core_db_parent", "1", "0" }, { CHILD, "PK_core_db_child", "1", "0" },
							{ CHILD, "FK_core_db_child", "2", "1" } });
			// Both tables are loaded before any building, because the child's foreign key is
			// resolved against the parent's metadata.
			MetaFactory.loadMetaTable(con, PARENT);
			MetaFactory.loadMetaTable(con, CHILD);

			// All tables first, then all primary keys, then the foreign key: the foreign key needs
			// the parent table and its key to exist already.
			for (String id : new String[] { CHILD, PARENT }) {
				MetaFactory.getObjectDesigner(id).createPersistTable(con, con, "");
			}
			for (String id : new String[] { CHILD, PARENT }) {
				MetaFactory.getObjectDesigner(id).cratePersistPKConstraint(con, con, "");
			}
			MetaFactory.getObjectDesigner(CHILD).cratePersistFKConstraint(con, con, "");

			// Resolves the link to the schema name that information_schema reports for its tables.
			String schema = con.parseObjectName("plat");
			String[] info = new String[] { schema, "core_db_child" };
			assertEquals("timestamp without time zone", con.getRow(
					"select data_type from information_schema.columns where table_schema=? and table_name=? and column_name='day'", info)[0]);
			// Descending order puts PRIMARY KEY before FOREIGN KEY, so the exact string proves
			// both constraints exist.
			assertEquals("PRIMARY KEY,FOREIGN KEY", con.getRow(
					"select string_agg(constraint_type, ',' order by constraint_type desc) from information_schema.table_constraints where table_schema=? and table_name=? and constraint_type in ('PRIMARY KEY','FOREIGN KEY')", info)[0]);
			con.exec("insert into $[plat].core_db_parent (id,name) values (?,?)", new String[] { "1", "p" });
			con.exec("insert into $[plat].core_db_child (id,parent_id,day) values (?,?,$str_date(?,15))", new String[] { "1", "1", "2024/05/06 07:08:09" });
			// A child count of 0 after deleting the parent shows the built foreign key removes
			// child rows along with their parent.
			con.exec("delete from $[plat].core_db_parent where id=?", new String[] { "1" });
			assertEquals("0", count(con, "select count(*) from $[plat].core_db_child", null));

			// dropPersistTable removes the physical table, so the information_schema count falls
			// to 0.
			MetaFactory.getObjectDesigner(PARENT).dropPersistTable(con, con, "");
			assertEquals("0", count(con, "select count(*) from information_schema.tables where table_schema=? and table_name='core_db_parent'", new String[] { schema }));
		} finally {
			con.close();
		}
	}

	@Test
	public void createsATableUnderAnApplicationAndChangesItsColumns() throws Exception {
		Connection con = ObjectManager.getConnection("plat");
		try {
			// SYSTEM is a root node (parent "0") and APP its child; both are loaded so create can
			// place DEMO under APP.
			con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name,son) values (?,?,?,?,?)",
					new String[][] { { SYSTEM, "0", "0", "system", "1" }, { APP, SYSTEM, "1", "app", "0" } });
			ObjectManager.loadObject(con, SYSTEM);
			ObjectManager.loadObject(con, APP);
			// These rows omit object_id; the title row has an empty length, which ends up as 200
			// in the metadata.
			String[][] columns = { { "1", "id", "id", "4", "8", "true", "", "0", "", "", "0" },
					{ "2", "title", "title", "12", "", "false", "", "0", "", "", "1" } };
			MetaTableDesigner.create(con, APP, DEMO, "demo", "core_db_demo", "plat", false, columns, null, ",1,", false,
					"u1", "");

			MetaTable mt = MetaFactory.getObject(DEMO);
			assertEquals("id", mt.getPrimaryKeys()[0].getPname());
			assertEquals(200, mt.getColumnByName("title").getLength());
			assertEquals(APP, ObjectManager.getObject(DEMO).getParent().getId());
			// create's statements are logged under SYSTEM, the system above APP, seven rows in
			// all.
			assertEquals("7", count(con, "select count(*) from $[plat].sys_log where system_id=?", new String[] { SYSTEM }));
			// A row inserted before the column changes lets the later read show its data survives
			// them.
			con.exec("insert into $[plat].core_db_demo (id,title) values (?,?)", new String[] { "1", "first" });

			// The new not-null amount column has default "0" and 2 decimal digits, so the existing
			// row reads 0.00.
			MetaFactory.getObjectDesigner(DEMO).addColumn(con,
					new String[] { "3", "amount", "amount", "2", "10", "true", "0", "0", "", "2", "2" }, null, false, "u1");
			// Column 2 becomes "name" with length 60 and not null, and the row's value "first" is
			// kept.
			MetaFactory.getObjectDesigner(DEMO).alterColumn(con, "2",
					new String[] { "2", "name", "name", "12", "60", "true", "", "0", "", "", "1" }, null, false, "u1");
			// Moving column 3 by -2 shifts it two places earlier, from position 2 to 0, giving
			// amount, id, name.
			MetaFactory.getObjectDesigner(DEMO).moveColumn(con, "3", -2, "u1");
			mt = MetaFactory.getObject(DEMO);
			assertEquals("amount,id,name", mt.getColumnArray()[0].getPname() + "," + mt.getColumnArray()[1].getPname()
					+ "," + mt.getColumnArray()[2].getPname());
			assertEquals("first,0.00", con.getRow("select name||','||amount from $[plat].core_db_demo", null)[0]);
			try {
				// Dropping the key column must throw BaseException; reaching fail means it did
				// not.
				MetaFactory.getObjectDesigner(DEMO).dropColumn(con, "1", false, "u1");
				fail("the key column was dropped");
			} catch (BaseException expected) {
			}
			// Dropping amount leaves two columns in both the metadata and the physical table.
			MetaFactory.getObjectDesigner(DEMO).dropColumn(con, "3", false, "u1");
			assertEquals(2, MetaFactory.getObject(DEMO).getColumnCount());
			assertEquals("name", con.getRow("select string_agg(column_name, ',') from information_schema.columns where table_schema=? and table_name='core_db_demo' and column_name<>'id'",
					new String[] { con.parseObjectName("plat") })[0]);
		} finally {
			con.close();
		}
	}
}
