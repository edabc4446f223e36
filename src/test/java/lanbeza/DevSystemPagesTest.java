package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		PageSupport.sql("INSERT INTO application_base (object_id, applogic_name, appphy_name, database_link, menu_id, note)"
				+ " VALUES ('ui-t-app', 'Orders', 'orders', 'local', 'no-menu', 'n') ON CONFLICT DO NOTHING");
		JSONObject app = new JSONArray(PageSupport.post("/dev/system/getApplication.jcp", "id=ui-t-app")).getJSONObject(0);
		assertEquals("Orders", app.getString("applogic_name"));
		assertEquals("local", app.getString("database_link"));
		assertEquals("no-menu", app.getString("target_link"));
	}

	@Test
	public void datalinkChoicesLeaveOutThePlatformLinks() throws Exception {
		String body = PageSupport.post("/dev/system/getApplication.jcp", "type=new&optionType=datalink");
		JSONArray links = new JSONObject(body).getJSONArray("datalink");
		assertTrue(body, links.length() > 0);
		for (int i = 0; i < links.length(); i++) {
			String id = links.getJSONObject(i).getString("id");
			assertFalse(body, id.equals("plat") || id.equals("work") || id.equals("cert") || id.equals("utils"));
		}
	}

	@Test
	public void savingAnApplicationFilesItInAFolderOfItsSystem() throws Exception {
		PageSupport.sql("DELETE FROM application_base WHERE system_id='ui-t-grp'", "DELETE FROM object_base WHERE object_id IN"
				+ " ('ui-t-sys','ui-t-grp') OR parent_id='ui-t-grp'", "INSERT INTO object_base (object_id,parent_id,object_type,object_name)"
				+ " VALUES ('ui-t-sys','0',0,'Sales'),('ui-t-grp','ui-t-sys',10,'Orders')");
		PageSupport.cookie();
		ObjectManager.getObject("ui-t-sys");
		String body = PageSupport.post("/dev/system/create.jcp", "type=save&id=ui-t-grp&applogic_name=Stock&appphy_name=stock"
				+ "&database_link=local&target_link=&note=");
		assertTrue(body, body.startsWith("{success:true"));
		String[][] folder = new com.drariria.Connection(KingleSystem.getConnection("plat")).get("SELECT f.forder_title, f.object_id"
				+ " FROM $[plat].application_base a JOIN $[plat].sys__forder f ON f.forder_id=a.tab_forder WHERE a.system_id='ui-t-grp'");
		assertEquals(1, folder.length);
		assertEquals("Stock", folder[0][0]);
		assertEquals("ui-t-sys", folder[0][1]);
	}

	@Test
	public void initGitMakesTheRepositoryOnTheGitServerAndClonesIt() throws Exception {
		GogsServer gogs = new GogsServer(0, "admin", "adminpw");
		gogs.start();
		try {
			File dir = new File(KingleSystem.getProperty("js_lib") + "/usr/gitsys");
			FileUtils.deleteDirectory(dir);
			String body = PageSupport.post(PageSupport.cookie("root", "root"), "/dev/system/systemcreate.jcp", "type=initGit"
					+ "&adminUser=admin&adminPasswd=adminpw&git_address=http://127.0.0.1:" + gogs.getPort()
					+ "/&git_user=dev1&git_passwd=pw1&system_pname=gitsys&system_desc=Sales");
			assertEquals("{\"success\":true}", body.trim());
			try (Git git = Git.open(dir)) {
				assertEquals("Initial commit", git.log().call().iterator().next().getFullMessage());
				assertEquals("# gitsys\n\nSales", new String(java.nio.file.Files.readAllBytes(new File(dir, "README.md").toPath()), "UTF-8"));
			}
		} finally {
			gogs.stop();
		}
	}
}
