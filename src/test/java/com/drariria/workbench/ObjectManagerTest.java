/*
 * Builds a small tree in object_base: a system, an application under it, a query under that, and a
 * row whose parent does not exist. The tests check that ObjectManager loads these rows as typed,
 * linked nodes, loads later rows on lookup, and recovers after a failed load. They also cover
 * ApplicationNode drop and a failing delete step. ObjectManager holds static state, so each tree
 * test calls destroy and sets connectionName before createInstance.
 */
package com.drariria.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drariria.Connection;
import com.drariria.workbench.application.ApplicationFactory;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The object tree: ObjectManager reads object_base on the "plat" link and ObjectFactory turns each
 * row into the node class of its type, linked under its parent; rows added later are loaded on
 * demand, and a row whose parent is unknown stays out of the tree.
 */
public class ObjectManagerTest {
	/**
	 * Set in start. Its being non-null is what lets close know there are rows to clean up.
	 */
	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.startPlatform();
		con = new Connection(KingleSystem.getConnection("plat"));
		// Clears rows left by earlier runs; close deletes by the same wbt- prefix.
		con.exec("delete from $[plat].object_base where object_id like 'wbt-%'", new String[0]);
		// The type is passed as a string and cast to int. Types 0, 1 and 4 are checked below as
		// the system, ApplicationNode and QueryNode. The orphan's parent "wbt-none" is never
		// inserted.
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name,last_modify_name,last_modify_time)"
				+ " values (?,?,cast(? as int),?,'tester',now())", new String[][] { { "wbt-sys", "0", "0", "Test system" },
						{ "wbt-app", "wbt-sys", "1", "Sales" }, { "wbt-query", "wbt-app", "4", "Orders" },
						{ "wbt-orphan", "wbt-none", "4", "Lost" } });
	}

	@AfterClass
	public static void close() throws Exception {
		if (con != null) {
			// Takes a fresh connection, because ObjectManager closes this thread's plat connection
			// after a load.
			con = new Connection(KingleSystem.getConnection("plat"));
			con.exec("delete from $[plat].object_base where object_id like 'wbt-%'", new String[0]);
			con.close();
		}
	}

	@Test
	public void treeIsBuiltFromObjectBase() throws Exception {
		// Drops any tree left by another test; the connection name must be set before
		// createInstance reads object_base.
		ObjectManager.destroy();
		ObjectManager.connectionName = "plat";
		ObjectManager.createInstance();

		ObjectNode app = ObjectManager.getObject("wbt-app");
		assertTrue(app instanceof ApplicationNode);
		assertEquals("Sales", app.getName());
		assertSame(ObjectManager.getObject("wbt-sys"), app.getParent());
		// The system node hangs directly under the root.
		assertSame(ObjectManager.getRoot(), app.getParent().getParent());
		ObjectNode query = app.getChilds()[0];
		assertTrue(query instanceof QueryNode);
		// upTo(0) walks up to the ancestor of type 0, here the system row.
		assertEquals("wbt-sys", query.upTo(0).getId());
		assertTrue(Arrays.asList(ObjectManager.getObjectsByType(4)).contains(query));
		// The orphan's parent is unknown, so it never enters the tree.
		assertNull(ObjectManager.getObject("wbt-orphan"));

		// ObjectManager closes this thread's plat connection after each load.
		con = new Connection(KingleSystem.getConnection("plat"));
		// Added after the tree was loaded; type 35 is expected to come back as a SearchNode.
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values (?,?,cast(? as int),?)",
				new String[] { "wbt-late", "wbt-app", "35", "Late search" });
		// An id missing from the tree is loaded on demand and linked under its already-loaded
		// parent.
		ObjectNode late = ObjectManager.getObject("wbt-late");
		assertTrue(late instanceof SearchNode);
		assertSame(app, late.getParent());
	}

	@Test
	public void failedLoadIsRetried() throws Exception {
		ObjectManager.destroy();
		ObjectManager.connectionName = "wbt-nolink";
		try {
			// The unknown link makes createInstance throw a RuntimeException.
			ObjectManager.createInstance();
			fail("an unknown link cannot load the tree");
		} catch (RuntimeException e) {
		}
		ObjectManager.connectionName = "plat";
		// This second createInstance must build the tree, which shows the failed load left no
		// broken instance behind.
		ObjectManager.createInstance();

		ObjectNode app = ObjectManager.getObject("wbt-app");
		assertNotNull(app);
		assertSame(ObjectManager.getObject("wbt-sys"), app.getParent());
	}

	/** A dropped application is not left in the application cache. */
	@Test
	public void droppedApplicationLeavesTheCache() throws Exception {
		Connection c = new Connection(KingleSystem.getConnection("plat"));
		try {
			c.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('wbt-gone','wbt-sys',1,'Gone')", new String[0]);
			c.exec("insert into $[plat].application_base (object_id,applogic_name,appphy_name) values ('wbt-gone','Gone','gone')", new String[0]);
			// This first lookup puts the application in the factory's cache.
			assertEquals("Gone", ApplicationFactory.getInstance().getApplication(c, "wbt-gone").getLogicName());
			new ApplicationNode("wbt-gone", "Gone", 1).drop(c, new Hashtable<String, String>(), new JSONArray(), "wbt-sys", "tester");
			// After the drop, the lookup must not return the cached object, so its logic name is
			// null.
			assertNull(ApplicationFactory.getInstance().getApplication(c, "wbt-gone").getLogicName());
		} finally {
			// Removes the cache entry and the rows the test created; the object_base row falls
			// under the wbt- prefix cleared in close.
			ApplicationFactory.getInstance().remove("wbt-gone");
			c.exec("delete from $[plat].application_base where object_id='wbt-gone'", new String[0]);
			c.exec("delete from $[plat].sys_log where system_id='wbt-sys'", new String[0]);
			c.close();
		}
	}

	/** A table step that fails during a delete stops the delete instead of being passed over. */
	@Test
	public void failedDeleteStepReachesTheCaller() throws Exception {
		Connection c = new Connection(KingleSystem.getConnection("plat"));
		try {
			// The table "wbt_no_table" does not exist, so the delete step cannot read it and must
			// throw instead of being skipped.
			new ApplicationNode("wbt-gone", "Gone", 1).xmlCompile(c, "wbt_no_table", "object_id", "NONE", "wbt-gone", "delete", "", new Hashtable<String, String>(),
					new JSONArray(), "wbt-sys", "tester");
			fail("a table that cannot be read fails the delete");
		} catch (RuntimeException e) {
		} finally {
			c.close();
		}
	}
}
