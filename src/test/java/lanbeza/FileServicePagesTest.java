/*
 * Tests the file manager service at /utils/km/file/service.jcp, where functionType picks the
 * operation. Tests make a fresh folder under the user's root folder, fill it through
 * uploadFromDisk or uploadFromUrl, find files by name with listed() and fetch them with
 * download(), comparing bytes with what was sent. The helpers are static and package-visible, and
 * every request carries PageSupport's cookie.
 */
package lanbeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.WebAppTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileServicePagesTest {

	@Test
	public void savedViewSettingComesBackWithTheSettings() throws Exception {
		String service = "/utils/km/file/service.jcp";
		// The saved view is the opposite of the current one, so the save shows whatever state
		// earlier runs left: details becomes thumbs, anything else becomes details.
		String view = new JSONObject(PageSupport.post(service, "functionType=GetFileManagerSettings")).getString("CurrentView");
		String other = view.equals("details") ? "thumbs" : "details";
		// settingType=0 is the setting this test reads back as CurrentView.
		JSONObject saved = new JSONObject(PageSupport.post(service, "functionType=SaveFileManagerSetting&settingType=0&settingValue=" + other));
		assertTrue(saved.toString(), saved.getBoolean("success"));
		JSONObject settings = new JSONObject(PageSupport.post(service, "functionType=GetFileManagerSettings"));
		assertEquals(other, settings.getString("CurrentView"));
		// The settings also answer the session's user, demo.
		assertEquals("demo", settings.getString("UserName"));
	}

	static final String SERVICE = "/utils/km/file/service.jcp";

	/** A new folder under the user's root folder. */
	static String folder() throws Exception {
		String root = new JSONObject(PageSupport.post(SERVICE, "functionType=GetFileManagerSettings")).getString("rootFolderId");
		// System.nanoTime makes the folder name differ between calls; ReturnValue is the new
		// folder's id.
		return new JSONObject(PageSupport.post(SERVICE, "functionType=CreateFolder&parentId=" + root + "&name=up" + System.nanoTime()))
				.getString("ReturnValue");
	}

	/** Uploads a file from disk: a multipart request with the upload key the service hands out. */
	static void uploadFromDisk(String folder, String name, byte[] content) throws Exception {
		// The upload key comes from GetUploadObject for the folder and is sent as a form part,
		// with folderId, before the file part.
		String key = new JSONObject(PageSupport.post(SERVICE, "functionType=GetUploadObject&folderId=" + folder)).getString("UploadKey");
		HttpURLConnection con = WebAppTestSupport.open(SERVICE + "?functionType=Upload", PageSupport.cookie());
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"UploadKey\"\r\n\r\n" + key + "\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"folderId\"\r\n\r\n" + folder + "\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// The content is written as raw bytes, so binary data and line endings reach the server
		// unchanged.
		body.write(content);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		con.getOutputStream().write(body.toByteArray());
		JSONObject answer = new JSONObject(WebAppTestSupport.body(con));
		assertTrue(answer.toString(), answer.getBoolean("success"));
	}

	/** Uploads a file from a URL of a server on 127.0.0.1. */
	static void uploadFromUrl(String folder, String name, byte[] content) throws Exception {
		// Port 0 takes a free port; the handler answers the content with its exact length at
		// /name.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/" + name, ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, content.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(content);
			}
		});
		server.start();
		try {
			String from = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
			JSONObject answer = new JSONObject(PageSupport.post(SERVICE, "functionType=UploadFromUrl&folderId=" + folder + "&fileName="
					+ name + "&url=" + URLEncoder.encode(from, "UTF-8")));
			assertTrue(answer.toString(), answer.getBoolean("success"));
		} finally {
			// stop(0) shuts the server without waiting, in finally so a failed upload does not
			// leave it running.
			server.stop(0);
		}
	}

	/** The files of the folder view, by name: their ids. */
	static Map<String, String> listed(String folder) throws Exception {
		// Maps each listed name to its id; if two entries share a name, the later one wins.
		JSONArray data = new JSONObject(PageSupport.post(SERVICE, "functionType=GetFolderView&folderId=" + folder)).getJSONArray("data");
		Map<String, String> files = new HashMap<String, String>();
		for (int i = 0; i < data.length(); i++)
			files.put(data.getJSONObject(i).getString("name"), data.getJSONObject(i).getString("id"));
		return files;
	}

	static byte[] download(String fileId) throws Exception {
		HttpURLConnection con = WebAppTestSupport.open("/lib/upload/download.jcp?fileid=" + fileId, PageSupport.cookie());
		assertEquals(200, con.getResponseCode());
		return con.getInputStream().readAllBytes();
	}

	@Test
	public void uploadedFilesAreListedInTheirFolderAndDownloadAsSent() throws Exception {
		// The bytes include 0, 0xff and CR LF, so any text conversion on the way would change
		// them.
		byte[] disk = { 0, 1, 2, (byte) 0xff, 'a', '\r', '\n', 'b' };
		byte[] url = "from a url\n".getBytes(StandardCharsets.UTF_8);
		String folder = folder();
		uploadFromDisk(folder, "disk.bin", disk);
		uploadFromUrl(folder, "url.txt", url);

		Map<String, String> files = listed(folder);
		// Exactly the two uploaded files must be listed.
		assertEquals(files.toString(), 2, files.size());
		assertArrayEquals(disk, download(files.get("disk.bin")));
		assertArrayEquals(url, download(files.get("url.txt")));
	}

	@Test
	public void extractingAnArchiveFilesItsEntriesInTheFoldersOfTheirPaths() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			// Entries ending in a slash are directories; a.txt sits two levels down, under
			// docs/inner.
			zip.putNextEntry(new ZipEntry("docs/"));
			zip.putNextEntry(new ZipEntry("docs/inner/"));
			zip.putNextEntry(new ZipEntry("docs/inner/a.txt"));
			zip.write("inner a\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("top.txt"));
			zip.write("top\n".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		String folder = folder();
		uploadFromDisk(folder, "pack.zip", zipped.toByteArray());
		// The archive is extracted into the folder that holds it, found there by its name.
		JSONObject answer = new JSONObject(PageSupport.post(SERVICE, "functionType=Extract&targetFolderId=" + folder + "&fileId="
				+ listed(folder).get("pack.zip")));
		assertTrue(answer.toString(), answer.getBoolean("success"));
		Map<String, String> files = listed(folder);
		assertArrayEquals("top\n".getBytes(StandardCharsets.UTF_8), download(files.get("top.txt")));
		// Walks docs, then inner, by name through the folder views to reach a.txt.
		Map<String, String> inner = listed(listed(files.get("docs")).get("inner"));
		assertArrayEquals("inner a\n".getBytes(StandardCharsets.UTF_8), download(inner.get("a.txt")));
	}

	@Test
	public void extractingAFileThatIsNoArchiveIsReportedAsFailed() throws Exception {
		String folder = folder();
		uploadFromDisk(folder, "notes.txt", "plain notes\n".getBytes(StandardCharsets.UTF_8));
		// A plain text file given to Extract must answer success false.
		JSONObject answer = new JSONObject(PageSupport.post(SERVICE, "functionType=Extract&targetFolderId=" + folder + "&fileId="
				+ listed(folder).get("notes.txt")));
		assertFalse(answer.toString(), answer.getBoolean("success"));
	}
}
