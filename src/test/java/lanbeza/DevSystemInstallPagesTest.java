/*
 * Drives /dev/system/install.jcp as root: packing a system's changes into an update zip,
 * installing zips and JSON packages, and refusing bad input. root() logs in once and caches the
 * session cookie that every request then carries, and post() sends either a form or a multipart
 * zip and requires HTTP 200. packedSystem() builds a system and an application through the
 * designer pages and packs them, and released() polls because a release row is written after the
 * zip has been answered. rows() reads the plat link directly to check what a page left behind.
 */
package lanbeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.util.Password;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Packing a system and installing packages through /dev/system/install.jcp, as root. */
public class DevSystemInstallPagesTest {
	/**
	 * Holds the root session cookie, null until the first call of root().
	 */
	private static String cookie;

	/**
	 * synchronized so that concurrent callers log in once; the password sent is
	 * Password.createPassword applied to the admin_password property, and the trimmed login body
	 * is the session id that goes after KSESSIONID=.
	 */
	private static synchronized String root() throws Exception {
		if (cookie == null) {
			WebAppTestSupport.base();
			cookie = "KSESSIONID=" + WebAppTestSupport.body(WebAppTestSupport.login("root",
					Password.createPassword(KingleSystem.getProperty("admin_password").toString()))).trim();
		}
		return cookie;
	}

	/** A POST as root with a form, or with a file as multipart when file is not null. */
	private static HttpURLConnection post(String path, String form, byte[] file) throws Exception {
		// Each call opens a fresh connection that carries the root cookie.
		HttpURLConnection con = WebAppTestSupport.open(path, root());
		con.setDoOutput(true);
		if (file == null) {
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.getOutputStream().write(form.getBytes("UTF-8"));
		} else {
			// The multipart body has one part, named file with filename p.zip, wrapped in the
			// fixed boundary i19 and closed by the boundary followed by two dashes.
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=i19");
			con.getOutputStream().write(("--i19\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\n"
					+ "Content-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
			con.getOutputStream().write(file);
			con.getOutputStream().write("\r\n--i19--\r\n".getBytes("UTF-8"));
		}
		// getResponseCode sends the request and waits for the status; callers read the body from
		// the returned connection.
		assertEquals(200, con.getResponseCode());
		return con;
	}

	/**
	 * Takes the text between the first and the last single quote of a success answer, so an answer
	 * like {success:true,id:'s1'} gives s1; a failed answer stops at the assertion.
	 */
	private static String id(String answer) {
		assertTrue(answer, answer.startsWith("{success:true"));
		return answer.substring(answer.indexOf('\'') + 1, answer.lastIndexOf('\''));
	}

	/** {system id, application id, the update package}: a system and its application made by the designer pages, packed. */
	private static Object[] packedSystem() throws Exception {
		// The new system starts at version 1.0.
		String sys = id(WebAppTestSupport.body(post("/dev/system/systemcreate.jcp", "type=save&system_name=Shop&system_pname=i19shop"
				+ "&system_type=1&current_stat=1&system_desc=&creator=root&version=1.0&git_address=&git_user=&git_passwd=", null)));
		// Both packs below use this URL and differ only in the version they pack from.
		String pack = "/dev/system/install.jcp?type=packageUpdateZip&method=download&sysName=shop&updateDesc=release&id=" + sys;
		// Packing from 1.0 makes release 1.001 before the application exists, so the second pack
		// holds only the changes made after it; the poll waits for that release row.
		WebAppTestSupport.body(post(pack + "&sysVersion=1.0", "", null));
		released("select version from $[plat].system_base where version='1.001' and system_id=?", sys);
		String app = id(WebAppTestSupport.body(post("/dev/system/create.jcp", "type=save&id=" + sys
				+ "&applogic_name=Orders&appphy_name=orders&database_link=plat&target_link=&note=", null)));
		// The pack from 1.001 carries the new application; the content type is compared without
		// any charset parameter.
		HttpURLConnection con = post(pack + "&sysVersion=1.001", "", null);
		assertEquals("application/zip", con.getContentType().split(";")[0]);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		con.getInputStream().transferTo(zip);
		return new Object[] { sys, app, zip.toByteArray() };
	}

	/**
	 * Opens a plat connection per query and closes it in finally, even when the query fails.
	 */
	private static String[][] rows(String sql, String... params) throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		try {
			return con.get(sql, params);
		} finally {
			con.close();
		}
	}

	/** The rows of a release query, once there are some: a release is written after its zip is answered. */
	private static String[][] released(String sql, String id) throws Exception {
		// Polls up to 50 times, sleeping 100 ms after each empty read, about five seconds in all;
		// if nothing appears the empty array is returned, and callers that index row 0 then fail.
		String[][] rows = new String[0][];
		for (int i = 0; i < 50 && rows.length == 0; i++, Thread.sleep(100))
			rows = rows(sql, id);
		return rows;
	}

	@Test
	public void packingAnswersTheSystemsChangesSinceItsLastRelease() throws Exception {
		Object[] packed = packedSystem();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream((byte[]) packed[2]));
		String update = null;
		// Scans every entry for UPDATE/shop1001.json; readAllBytes reads only the current entry,
		// and if the entry is missing update stays null and the JSONArray below fails.
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			if (e.getName().equals("UPDATE/shop1001.json"))
				update = new String(in.readAllBytes(), "UTF-8");
		JSONArray sql = new JSONArray(update);
		// The update holds four statements, and the fourth is the one writing application_base.
		assertEquals(update, 4, sql.length());
		assertTrue(update, sql.getJSONObject(3).getString("sql").contains("application_base"));
		// Packing from 1.001 writes a new release; excluding 1.001, the release found must start
		// with 1.002 and carry the updateDesc sent, "release".
		String[][] release = released("select b.version, u.update_desc from $[plat].system_base b, $[plat].system_update u"
				+ " where u.system_id=b.system_id and u.version=b.version and b.version<>'1.001' and b.system_id=?", (String) packed[0]);
		assertTrue(release[0][0], release[0][0].startsWith("1.002"));
		assertEquals("release", release[0][1]);

		// The install package stops without the platform's vendor registration row: no zip, nothing written.
		assertEquals("0", rows("select count(*) from $[plat].system_register")[0][0]);
		HttpURLConnection con = post("/dev/system/install.jcp", "type=packageInstallZip&method=download&sysName=shop&sysVersion=1.002&id="
				+ packed[0], null);
		// String.valueOf guards against a null content type when the answer has none.
		assertFalse(String.valueOf(con.getContentType()).contains("zip"));
		assertEquals("", WebAppTestSupport.body(con));
	}

	@Test
	public void installingPutsThePackagesDefinitionsInPlace() throws Exception {
		Object[] packed = packedSystem();
		String app = (String) packed[1];
		// The platform the update goes to is at the last release: it has not got the application yet.
		PageSupport.sql("delete from sys__forder where forder_id=(select tab_forder from application_base where object_id='" + app + "')",
				"delete from application_base where object_id='" + app + "'", "delete from object_base where object_id='" + app + "'");
		// No form is given because the zip goes as the file part.
		String answer = WebAppTestSupport.body(post("/dev/system/install.jcp?type=installFromZip", null, (byte[]) packed[2]));
		assertFalse(answer, answer.contains("color:#ff0000"));
		// The join also requires the application's object to sit under the system named by its
		// system_id.
		assertEquals("Orders", rows("select a.applogic_name from $[plat].application_base a, $[plat].object_base o"
				+ " where o.object_id=a.object_id and o.parent_id=a.system_id and a.object_id=?", app)[0][0]);

		// Bytes that are not a zip must be answered with the page's format error message.
		answer = WebAppTestSupport.body(post("/dev/system/install.jcp?type=installFromZip", null, "not a zip".getBytes("UTF-8")));
		assertTrue(answer, answer.contains("文件格式错误,请检查上传文件是否是标准的Zip格式或安装文件错误!"));

		// A list program with its table, posted as JSON into the application, answers the table's rows.
		String json = new String(getClass().getResourceAsStream("list-program.json").readAllBytes(), "UTF-8").replace("APP", app);
		WebAppTestSupport.body(post("/dev/system/install.jcp", "type=installExec&installStr=" + URLEncoder.encode(json, "UTF-8"), null));
		// i19_goods is made by the install above; its rows are inserted directly so the list has
		// data to answer.
		PageSupport.sql("insert into i19_goods values (1,'Tea'),(2,'Rice')");
		// DataPartMode asks for both the model and the data of program i19-p, and the data comes
		// back as arrays of strings.
		JSONObject list = new JSONObject(WebAppTestSupport.body(WebAppTestSupport.open(
				"/ui/program.jcp?objectId=i19-p&programType=ProgramList&DataPartMode=model,data", root())));
		assertEquals(list.toString(), "[[\"1\",\"Tea\"],[\"2\",\"Rice\"]]", list.getJSONArray("data").toString());
	}

	@Test
	public void installingAnApplicationPutsItUnderTheChosenSystemAndLink() throws Exception {
		String sys = id(WebAppTestSupport.body(post("/dev/system/systemcreate.jcp", "type=save&system_name=Stock&system_pname=i27stock"
				+ "&system_type=1&current_stat=1&system_desc=&creator=root&version=1.0&git_address=&git_user=&git_passwd=", null)));
		PageSupport.sql("delete from application_base where object_id='i27-a'", "delete from object_base where object_id='i27-a'");
		// The package names system "other" and link plat, so the checks below can tell whether the
		// install replaced them with the chosen system and link.
		JSONArray pack = new JSONArray()
				.put(new JSONObject().put("APPLICATION_OBJECT", new JSONObject().put("OBJECT_ID", "i27-a").put("PARENT_ID", "other")
						.put("OBJECT_TYPE", "3").put("OBJECT_NAME", "Stock").put("SON", "0").put("LAST_MODIFY_TIME", "2026-01-01 00:00:00")))
				.put(new JSONObject().put("APPLICATION", new JSONObject().put("OBJECT_ID", "i27-a").put("APPLOGIC_NAME", "Stock")
						.put("SYSTEM_ID", "other").put("DATABASE_LINK", "plat")));
		String form = "type=installApplication&id=" + sys + "&database_link=work&target_link=&installStr="
				+ URLEncoder.encode(pack.toString(), "UTF-8");
		// Without ignoreDependence the page answers a dependence error and, as the count below
		// checks, writes nothing.
		String answer = WebAppTestSupport.body(post("/dev/system/install.jcp", form + "&ignoreDependence=false", null));
		assertTrue(answer, answer.contains("应用依赖错误"));
		String sql = "select a.system_id, a.database_link, o.parent_id from $[plat].application_base a, $[plat].object_base o"
				+ " where o.object_id=a.object_id and a.object_id=?";
		assertEquals(0, rows(sql, "i27-a").length);

		// With ignoreDependence=true the install goes through and the expected row is system_id
		// sys, database_link work, and parent sys.
		answer = WebAppTestSupport.body(post("/dev/system/install.jcp", form + "&ignoreDependence=true", null));
		assertFalse(answer, answer.contains("color:#ff0000"));
		assertArrayEquals(new String[] { sys, "work", sys }, rows(sql, "i27-a")[0]);
	}

	@Test
	public void anUpdateParameterOfATypeThePackerDoesNotWriteIsRefused() throws Exception {
		// The system starts with description old, which the refused update must leave untouched.
		String sys = id(WebAppTestSupport.body(post("/dev/system/systemcreate.jcp", "type=save&system_name=Tea&system_pname=teashop"
				+ "&system_type=1&current_stat=1&system_desc=old&creator=root&version=1.0&git_address=&git_user=&git_passwd=", null)));
		try {
			ByteArrayOutputStream param = new ByteArrayOutputStream();
			// The parameter is a serialized Object array whose first element is a StringBuffer, a
			// type the packer does not write; it travels Base64-encoded, with isLarge set to 1.
			try (ObjectOutputStream out = new ObjectOutputStream(param)) {
				out.writeObject(new Object[] { new StringBuffer("Tea shop"), sys });
			}
			JSONArray update = new JSONArray().put(new JSONObject().put("id", "1").put("dbLink", "plat").put("isLarge", "1")
					.put("sql", "update $[plat].system_base set system_desc=? where system_id=?")
					.put("param", Base64.getEncoder().encodeToString(param.toByteArray())));
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			// The zip holds a single entry under UPDATE/ with the update array.
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("UPDATE/tea.json"));
				out.write(update.toString().getBytes("UTF-8"));
			}
			String answer = WebAppTestSupport.body(post("/dev/system/install.jcp?type=installFromZip", null, zip.toByteArray()));
			// The test treats the color:#ff0000 style in the answer as the mark of a failed step.
			assertTrue(answer, answer.contains("color:#ff0000"));
			assertEquals("old", rows("select system_desc from $[plat].system_base where system_id=?", sys)[0][0]);
		} finally {
			// Removes the system and its object row whether or not the checks passed.
			PageSupport.sql("delete from system_base where system_id='" + sys + "'", "delete from object_base where object_id='" + sys + "'");
		}
	}
}
