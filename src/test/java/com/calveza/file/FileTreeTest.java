/*
 * Runs against a local PostgreSQL database as user postgres. Before the platform starts, it
 * inserts a test department and user and deletes that user's earlier files, tags, folders and
 * storage rows. The first test reads the user's file configuration, adds a folder and a file, and
 * tags the file; it drops cached entries after each change so the next read sees them. The second
 * test checks that a folder created under a parent that has a file_auth row gets a rights row of
 * its own.
 */
package com.calveza.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.evdedex.EFile;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.FileOutputStream;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user's folder tree (files in PostgreSQL): the root with its system folders (own folders,
 * organisation, network, recycle bin), a folder row under the own root listing a stored file, and
 * a tag on that file.
 */
public class FileTreeTest {
	/**
	 * User id written on every test row; the cleanup statements delete by it.
	 */
	static final String USER = "bif-u";

	@BeforeClass
	public static void start() throws Exception {
		// CertManager reads users and departments when the platform starts.
		try (java.sql.Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/kingle", "postgres", "");
				Statement st = con.createStatement()) {
			// on conflict do nothing lets repeated runs reuse the department and user instead of
			// failing on the insert.
			st.execute("insert into dept_base (dept_id,org_id,dept_type,short_name,name,parent_dept) values"
					+ " ('bif-d','0','0','Files','Files','0') on conflict do nothing");
			st.execute("insert into user_base (user_id,user_name,dept_id,org_id,role_id,real_name,in_active,user_type) values"
					+ " ('" + USER + "','bif-user','bif-d','0','10','Filer','y','0') on conflict do nothing");
			st.execute("delete from files where create_user='" + USER + "'");
			st.execute("delete from file_tag where user_id='" + USER + "'");
			st.execute("delete from forder where create_user='" + USER + "'");
			st.execute("delete from user_storrage where user_id='" + USER + "'");
		}
		// Must come after the inserts; started earlier, the platform would not know the test user.
		WebAppTestSupport.startPlatform();
	}

	/** The file managers close this thread's connections, so each step takes a fresh one. */
	private static Connection con(String name) throws Exception {
		return new Connection(KingleSystem.getConnection(name));
	}

	@Test
	public void treeListsRootTypesFoldersFilesAndTags() throws Exception {
		FileConfig conf = FileConfigFactory.getInstance().getFileConfig(con("utils"), con("cert"), USER);
		List<FolderType> types = new ArrayList<>();
		for (DirItem d : conf.getDir("SystemFileRoot").getChilds())
			types.add(d.getFolderType());
		// The order of the system folders is checked, not only which ones are present.
		assertEquals(List.of(FolderType.Published, FolderType.RootFolder, FolderType.MyNetwork, FolderType.RecycleBin), types);
		assertEquals("Kingle", conf.getDir("0").getDirName());

		String own = conf.getRootFolderId();
		JSONArray top = conf.getFullPath("SystemFileRoot");
		assertEquals(4, top.length());
		String folderId = "bif-folder";
		// Written straight to the table rather than through the file configuration, so the cached
		// configuration has to be dropped before the folder can appear.
		con("utils").exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,update_user,update_time,"
				+ "forder_type,allowdrag,iconcls,son,url) values (?,?,'reports',?,now(),?,now(),4,'true','db-ft-folder-small',0,?)",
				new String[] { folderId, own, USER, USER, "我的文件夹\\reports" });
		// Drops the configuration cached for USER; otherwise getFileConfig returns the copy read
		// before the folder was inserted.
		FileConfigFactory.getInstance().remove(USER);
		conf = FileConfigFactory.getInstance().getFileConfig(con("utils"), con("cert"), USER);
		JSONObject ownView = conf.getViewJSON(con("utils"), own);
		assertTrue(ownView.toString(), ownView.getJSONArray("data").toString().contains("\"reports\""));

		EFile uf = new EFile("txt");
		try (FileOutputStream out = uf.getOutputStream()) {
			out.write("plan".getBytes("UTF-8"));
		}
		conf.getFileManager().insertFile("bif-file", folderId, "plan.txt", "text/plain", "4", uf, USER, "", "", "");
		// The file list is cached per folder id, so it is removed to make the new file show in the
		// view.
		FileListFactory.getInstance().remove(folderId);
		JSONArray files = conf.getViewJSON(con("utils"), folderId).getJSONArray("data");
		assertEquals(1, files.length());
		assertEquals("plan.txt", files.getJSONObject(0).getString("name"));

		FileTagFactory tags = FileTagFactory.getInstance();
		tags.createFileTag(con("utils"), USER, "q3", new String[] { "bif-file" });
		JSONArray tagged = tags.getViewJSON(con("utils"), con("cert"), USER, "q3").getJSONArray("data");
		assertEquals(1, tagged.length());
		// The tag view names a file by its folder path, so the name ends in reports\plan.txt.
		assertTrue(tagged.getJSONObject(0).getString("name").endsWith("reports\\plan.txt"));
	}

	@Test
	public void aChildFolderTakesItsParentsRights() throws Exception {
		Connection c = con("utils");
		// Clears both folders' rights first, so the count below sees only what CreateChild adds.
		c.exec("delete from $[utils].file_auth where folder_id in ('bif-parent','bif-child')");
		c.exec("insert into $[utils].file_auth (folder_id,auth_type,user_id,dept_id,owner_id) values ('bif-parent',3,?,'bif-d',?)",
				new String[] { USER, USER });
		DirItem parent = new DirItem(c, new String[] { "bif-parent", "0", "parent", USER, "", USER, "", "4", "true",
				"db-ft-folder-small", "0", "parent", "", "5", "" });
		parent.CreateChild(c, "child", new String[] { "bif-child", "bif-parent", "child", USER, "2026/01/01 10:00", USER,
				"2026/01/01 10:00", "4", "true", "db-ft-folder-small", "0", "parent\\child", "" });
		// One file_auth row for the child shows the parent's single right was copied exactly once.
		assertEquals(1, c.get("select auth_type from $[utils].file_auth where folder_id='bif-child'").length);
	}
}
