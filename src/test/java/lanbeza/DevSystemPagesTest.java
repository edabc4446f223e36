/*
 * Covers the /dev/system designer pages: reading and saving applications, the datalink choices,
 * git setup against a local Gogs server, system and top-menu updates, the object tree and group
 * deletion. Tests seed rows with PageSupport.sql, call the pages through PageSupport.post or page,
 * and check either the answer or rows read back over the plat link. system() creates a system
 * through systemcreate.jcp, and id() pulls the new object id out of the success answer.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.ui.menu.MenuFactory;
import com.drariria.workbench.ObjectManager;
import com.evdedex.core.KingleSystem;

import gogs.GogsServer;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DevSystemPagesTest {

	@Test
	public void getApplicationReadsTheStoredApplication() throws Exception {
		// ON CONFLICT DO NOTHING keeps reruns from failing on the existing row; menu_id is stored
		// as no-menu.
		PageSupport.sql("INSERT INTO application_base (object_id, applogic_name, appphy_name, database_link, menu_id, note)"
				+ " VALUES ('ui-t-app', 'Orders', 'orders', 'local', 'no-menu', 'n') ON CONFLICT DO NOTHING");
		JSONObject app = new JSONArray(PageSupport.post("/dev/system/getApplication.jcp", "id=ui-t-app")).getJSONObject(0);
		assertEquals("Orders", app.getString("applogic_name"));
		assertEquals("local", app.getString("database_link"));
		// The page answers the stored menu_id under the key target_link.
		assertEquals("no-menu", app.getString("target_link"));
	}

	@Test
	public void datalinkChoicesLeaveOutThePlatformLinks() throws Exception {
		// type=new with optionType=datalink answers an object whose datalink array lists the links
		// offered.
		String body = PageSupport.post("/dev/system/getApplication.jcp", "type=new&optionType=datalink");
		JSONArray links = new JSONObject(body).getJSONArray("datalink");
		assertTrue(body, links.length() > 0);
		for (int i = 0; i < links.length(); i++) {
			String id = links.getJSONObject(i).getString("id");
			// None of plat, work, cert or utils may be offered, and the list must not be empty.
			assertFalse(body, id.equals("plat") || id.equals("work") || id.equals("cert") || id.equals("utils"));
		}
	}

	@Test
	public void savingAnApplicationFilesItInAFolderOfItsSystem() throws Exception {
		// The application is saved under group ui-t-grp, object type 10, which sits under system
		// ui-t-sys; the create post names the group as its id.
		PageSupport.sql("DELETE FROM application_base WHERE system_id='ui-t-grp'", "DELETE FROM object_base WHERE object_id IN"
				+ " ('ui-t-sys','ui-t-grp') OR parent_id='ui-t-grp'", "INSERT INTO object_base (object_id,parent_id,object_type,object_name)"
				+ " VALUES ('ui-t-sys','0',0,'Sales'),('ui-t-grp','ui-t-sys',10,'Orders')");
		PageSupport.cookie();
		ObjectManager.getObject("ui-t-sys");
		String body = PageSupport.post("/dev/system/create.jcp", "type=save&id=ui-t-grp&applogic_name=Stock&appphy_name=stock"
				+ "&database_link=local&target_link=&note=");
		assertTrue(body, body.startsWith("{success:true"));
		// The folder is found through the application's tab_forder; exactly one is expected,
		// titled with the application's logical name and owned by the system rather than the
		// group.
		String[][] folder = new com.drariria.Connection(KingleSystem.getConnection("plat")).get("SELECT f.forder_title, f.object_id"
				+ " FROM $[plat].application_base a JOIN $[plat].sys__forder f ON f.forder_id=a.tab_forder WHERE a.system_id='ui-t-grp'");
		assertEquals(1, folder.length);
		assertEquals("Stock", folder[0][0]);
		assertEquals("ui-t-sys", folder[0][1]);
	}

	@Test
	public void initGitMakesTheRepositoryOnTheGitServerAndClonesIt() throws Exception {
		// Port 0 lets the server take a free port, read back with getPort for the git address.
		GogsServer gogs = new GogsServer(0, "admin", "adminpw");
		gogs.start();
		try {
			// The clone goes to usr/gitsys under the js_lib directory, which is deleted first so a
			// clone from an earlier run cannot pass the checks.
			File dir = new File(KingleSystem.getProperty("js_lib") + "/usr/gitsys");
			FileUtils.deleteDirectory(dir);
			// The root session posts initGit with the server's admin credentials for making the
			// repository and the dev1 credentials stored for the system.
			String body = PageSupport.post(PageSupport.cookie("root", "root"), "/dev/system/systemcreate.jcp", "type=initGit"
					+ "&adminUser=admin&adminPasswd=adminpw&git_address=http://127.0.0.1:" + gogs.getPort()
					+ "/&git_user=dev1&git_passwd=pw1&system_pname=gitsys&system_desc=Sales");
			assertEquals("{\"success\":true}", body.trim());
			try (Git git = Git.open(dir)) {
				// The latest commit must be Initial commit, and the README holds the system_pname
				// as a heading and the system_desc below it.
				assertEquals("Initial commit", git.log().call().iterator().next().getFullMessage());
				assertEquals("# gitsys\n\nSales", new String(java.nio.file.Files.readAllBytes(new File(dir, "README.md").toPath()), "UTF-8"));
			}
		} finally {
			gogs.stop();
		}
	}

	/**
	 * Takes the text between the first and the last single quote of a success answer, so
	 * {success:true,id:'a1'} gives a1.
	 */
	private static String id(String answer) {
		assertTrue(answer, answer.startsWith("{success:true"));
		return answer.substring(answer.indexOf('\'') + 1, answer.lastIndexOf('\''));
	}

	private static String system(String pname) throws Exception {
		return id(PageSupport.post("/dev/system/systemcreate.jcp", "type=save&system_name=Shop&system_pname=" + pname
				+ "&system_type=1&current_stat=1&system_desc=&creator=root&version=1.0&git_address=&git_user=&git_passwd="));
	}

	@Test
	public void updatingAnApplicationStoresItsDatabaseAndTargetLinks() throws Exception {
		// The application is saved on link local with no target link, then updated to link work
		// and target ui-t-menu.
		String sys = system("ui-t-links");
		String app = id(PageSupport.post("/dev/system/create.jcp", "type=save&id=" + sys
				+ "&applogic_name=Orders&appphy_name=orders&database_link=local&target_link=&note="));
		String body = PageSupport.post("/dev/system/create.jcp", "type=updatesave&id=" + app
				+ "&applogic_name=Orders&appphy_name=orders&database_link=work&target_link=ui-t-menu&note=");
		assertTrue(body, body.startsWith("{success:true"));
		String[] links = new com.drariria.Connection(KingleSystem.getConnection("plat")).getRow(
				"SELECT database_link, target_link FROM $[plat].application_base WHERE object_id=?", new String[] { app });
		assertEquals("work", links[0]);
		assertEquals("ui-t-menu", links[1]);
	}

	@Test
	public void updatingASystemStoresTheStateOfItsTopMenus() throws Exception {
		String sys = system("ui-t-tops");
		// A top menu object, type 6 under the new system, is stored with is_valid false; saving
		// the system must turn it to true.
		PageSupport.sql("DELETE FROM sys_top WHERE top_id='ui-t-top'", "DELETE FROM object_base WHERE object_id='ui-t-top'",
				"INSERT INTO object_base (object_id,parent_id,object_type,object_name) VALUES ('ui-t-top','" + sys + "',6,'Top')",
				"INSERT INTO sys_top (top_id,top_title,is_valid) VALUES ('ui-t-top','Top','false')");
		String body = PageSupport.post("/dev/system/systemcreate.jcp", "type=updatesave&id=" + sys + "&system_name=Shop"
				+ "&system_pname=ui-t-tops&system_type=1&current_stat=1&system_desc=&creator=root&version=1.0&git_address=&git_user=&git_passwd=");
		assertTrue(body, body.startsWith("{success:true"));
		String[] top = new com.drariria.Connection(KingleSystem.getConnection("plat")).getRow(
				"SELECT is_valid FROM $[plat].sys_top WHERE top_id='ui-t-top'", null);
		assertEquals("true", top[0]);
	}

	@Test
	public void systemFormGetsNoGitPasswordAndSavingItBackKeepsTheStoredOne() throws Exception {
		String sys = id(PageSupport.post("/dev/system/systemcreate.jcp", "type=save&system_name=Shop&system_pname=ui-t-gitpw"
				+ "&system_type=1&current_stat=1&system_desc=&creator=root&version=1.0&git_address=http://127.0.0.1/&git_user=dev1&git_passwd=pw1"));
		try {
			// Reading the form answers an array whose first object holds the system's fields, with
			// git_passwd blank.
			JSONObject form = new JSONArray(PageSupport.page("/dev/system/systemcreate.jcp?id=" + sys)).getJSONObject(0);
			assertEquals("", form.getString("git_passwd"));
			// The blank password is posted back unchanged, and the stored pw1 must survive while
			// the name changes to Shop2.
			String body = PageSupport.post("/dev/system/systemcreate.jcp", "type=updatesave&id=" + sys + "&system_name=Shop2"
					+ "&system_pname=ui-t-gitpw&system_type=1&current_stat=1&system_desc=&creator=root&version=1.0&git_address="
					+ form.getString("git_address") + "&git_user=" + form.getString("git_user") + "&git_passwd=" + form.getString("git_passwd"));
			assertTrue(body, body.startsWith("{success:true"));
			String[] row = new com.drariria.Connection(KingleSystem.getConnection("plat")).getRow(
					"SELECT system_name, git_passwd FROM $[plat].system_base WHERE system_id=?", new String[] { sys });
			assertEquals("Shop2", row[0]);
			assertEquals("pw1", row[1]);
		} finally {
			PageSupport.sql("DELETE FROM system_base WHERE system_id='" + sys + "'", "DELETE FROM object_base WHERE object_id='" + sys + "'",
					"DELETE FROM sys_log WHERE system_id='" + sys + "'");
		}
	}

	@Test
	public void objectTreeGoesOnPastANodeWhoseDetailIsGone() throws Exception {
		// The tree root has three children: ui-t-chart with a crtl_chart row titled Sales chart,
		// ui-t-gone of the same type 9 with no detail row, and group ui-t-group after them.
		PageSupport.sql("DELETE FROM object_base WHERE object_id IN ('ui-t-tree','ui-t-chart','ui-t-gone','ui-t-group')",
				"DELETE FROM crtl_chart WHERE chart_id='ui-t-chart'",
				"INSERT INTO object_base (object_id,parent_id,object_type,object_name,son) VALUES ('ui-t-tree','0',0,'Tree',3),"
						+ "('ui-t-chart','ui-t-tree',9,'a',0),('ui-t-gone','ui-t-tree',9,'b',0),('ui-t-group','ui-t-tree',10,'c',0)",
				"INSERT INTO crtl_chart (chart_id,title) VALUES ('ui-t-chart','Sales chart')");
		String xml = PageSupport.page("/dev/system/tree.jcp?_id=ui-t-tree").trim();
		assertTrue(xml, xml.endsWith("</root>"));
		assertTrue(xml, xml.contains("_id=\"ui-t-group\""));
		// Splitting on the title gives two pieces when it appears once, as in "a Sales chart b";
		// two appearances would give three.
		assertEquals(xml, 2, xml.split("Sales chart").length);
	}

	@Test
	public void deletingAGroupHoldingATreeProgramRemovesItsRows() throws Exception {
		// The group holds one program of prgtype 4 with a ctrl_tree row; all three objects are
		// loaded through ObjectManager before the delete.
		PageSupport.sql("DELETE FROM object_base WHERE object_id IN ('ui-t-dsys','ui-t-dgrp','ui-t-dprg')",
				"DELETE FROM prg_base WHERE object_id='ui-t-dprg'", "DELETE FROM ctrl_tree WHERE module_id='ui-t-dprg'",
				"INSERT INTO object_base (object_id,parent_id,object_type,object_name,son) VALUES ('ui-t-dsys','0',0,'Sales',1),"
						+ "('ui-t-dgrp','ui-t-dsys',10,'Orders',1),('ui-t-dprg','ui-t-dgrp',7,'Tree',0)",
				"INSERT INTO prg_base (object_id,prgtype) VALUES ('ui-t-dprg','4')", "INSERT INTO ctrl_tree (module_id) VALUES ('ui-t-dprg')");
		PageSupport.cookie();
		for (String id : new String[] { "ui-t-dsys", "ui-t-dgrp", "ui-t-dprg" }) {
			ObjectManager.getObject(id);
		}
		String body = PageSupport.post("/dev/system/groupcreate.jcp", "type=delete&id=ui-t-dgrp");
		assertTrue(body, body.startsWith("{success:true"));
		// Both counts are summed, so 0 means the group, the program and its ctrl_tree row are all
		// gone.
		String[] left = new com.drariria.Connection(KingleSystem.getConnection("plat")).getRow("SELECT (SELECT count(*) FROM $[plat].object_base"
				+ " WHERE object_id IN ('ui-t-dgrp','ui-t-dprg')) + (SELECT count(*) FROM $[plat].ctrl_tree WHERE module_id='ui-t-dprg')", null);
		assertEquals("0", left[0]);
	}

	@Test
	public void updatingATopMenuLeavesItsNewTitleInTheMenus() throws Exception {
		String sys = system("ui-t-menus");
		// Fields shared by the save and the update, so the two requests differ only in type, id
		// and title.
		String form = "&TopMenuSeq=5&isValid=true&MenuType=0&app_x=0&app_y=0&app_width=800&app_height=600&iframe=false"
				+ "&autoRunRG=false&shortcutRG=false&quickstartRG=false";
		String top = id(PageSupport.post("/dev/system/topmenucreate.jcp", "type=save&system_id=" + sys + "&parent_id=0&TopMenuTitle=Old" + form));
		String body = PageSupport.post("/dev/system/topmenucreate.jcp", "type=updatesave&id=" + top + "&TopMenuTitle=New" + form);
		assertTrue(body, body.startsWith("{success:true"));
		// The title is read from MenuFactory's menu rather than the database, so the update must
		// reach the menus as well.
		assertEquals("New", MenuFactory.getInstance().getMenu(top).getTitle());
	}
}
