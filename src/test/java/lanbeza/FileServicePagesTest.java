package lanbeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileServicePagesTest {

	@Test
	public void savedViewSettingComesBackWithTheSettings() throws Exception {
		String service = "/utils/km/file/service.jcp";
		String view = new JSONObject(PageSupport.post(service, "functionType=GetFileManagerSettings")).getString("CurrentView");
		String other = view.equals("details") ? "thumbs" : "details";
		JSONObject saved = new JSONObject(PageSupport.post(service, "functionType=SaveFileManagerSetting&settingType=0&settingValue=" + other));
		assertTrue(saved.toString(), saved.getBoolean("success"));
		JSONObject settings = new JSONObject(PageSupport.post(service, "functionType=GetFileManagerSettings"));
		assertEquals(other, settings.getString("CurrentView"));
		assertEquals("demo", settings.getString("UserName"));
	}

	/** Uploads a file from disk (multipart, with the upload key) and one from a URL into a folder of the user's own. */
	static String uploadTwoFiles(String diskName, byte[] disk, String urlName, byte[] url) throws Exception {
		String service = "/utils/km/file/service.jcp";
		String root = new JSONObject(PageSupport.post(service, "functionType=GetFileManagerSettings")).getString("rootFolderId");
		String folder = new JSONObject(PageSupport.post(service, "functionType=CreateFolder&parentId=" + root + "&name=up"
				+ System.nanoTime())).getString("ReturnValue");

		String key = new JSONObject(PageSupport.post(service, "functionType=GetUploadObject&folderId=" + folder)).getString("UploadKey");
		HttpURLConnection con = WebAppTestSupport.open(service + "?functionType=Upload", PageSupport.cookie());
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"UploadKey\"\r\n\r\n" + key + "\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"folderId\"\r\n\r\n" + folder + "\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + diskName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(disk);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		con.getOutputStream().write(body.toByteArray());
		JSONObject fromDisk = new JSONObject(WebAppTestSupport.body(con));
		assertTrue(fromDisk.toString(), fromDisk.getBoolean("success"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/" + urlName, ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, url.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(url);
			}
		});
		server.start();
		try {
			String from = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + urlName;
			JSONObject fromUrl = new JSONObject(PageSupport.post(service, "functionType=UploadFromUrl&folderId=" + folder + "&fileName="
					+ urlName + "&url=" + URLEncoder.encode(from, "UTF-8")));
			assertTrue(fromUrl.toString(), fromUrl.getBoolean("success"));
		} finally {
			server.stop(0);
		}
		return folder;
	}

	/** The files of the folder view, by name: their ids. */
	static Map<String, String> listed(String folder) throws Exception {
		JSONArray data = new JSONObject(PageSupport.post("/utils/km/file/service.jcp", "functionType=GetFolderView&folderId=" + folder)).getJSONArray("data");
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
		byte[] disk = { 0, 1, 2, (byte) 0xff, 'a', '\r', '\n', 'b' };
		byte[] url = "from a url\n".getBytes(StandardCharsets.UTF_8);
		String folder = uploadTwoFiles("disk.bin", disk, "url.txt", url);

		Map<String, String> files = listed(folder);
		assertEquals(files.toString(), 2, files.size());
		assertArrayEquals(disk, download(files.get("disk.bin")));
		assertArrayEquals(url, download(files.get("url.txt")));
	}
}
