/*
 * Runs the GridFS file manager and the image conversion task against an in-memory MongoDB server.
 * The server is bound once for the class before the platform starts, and it is shut down at the
 * end. Every test builds its own MongoFileManager over that shared server and uses its own file
 * and folder ids, so the tests do not depend on their order. The image test is skipped where
 * ImageMagick's convert is not installed.
 */
package com.calveza.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.EFile;
import com.evdedex.WebAppTestSupport;
import com.evdedex.sql.ConnectionManager;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files kept in MongoDB GridFS (connection "utils", an in-JVM server on 127.0.0.1:27117 as the
 * platform's config names it): upload, read back, a second upload of the same kind becoming a link,
 * deletion; and the image conversion task writing the view copy and thumbnail.
 */
public class MongoFileManagerTest {
	/**
	 * Created in start and shut down in stop; shared by every test.
	 */
	private static MongoServer server;

	@BeforeClass
	public static void start() {
		server = new MongoServer(new MemoryBackend());
		// Bound before startPlatform, so the server is already listening when the platform starts.
		server.bind("127.0.0.1", 27117);
		WebAppTestSupport.startPlatform();
	}

	@AfterClass
	public static void stop() {
		// shutdownNow stops at once, and the MemoryBackend's contents go with it.
		server.shutdownNow();
	}

	/**
	 * Every upload has the same name and content type. Only the text differs, so the link-or-copy
	 * outcome depends on content alone.
	 */
	private static EFile upload(String text) throws Exception {
		EFile uf = new EFile("txt");
		try (FileOutputStream out = uf.getOutputStream()) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		uf.setAttribute("file-name", "a.txt");
		uf.setAttribute("content-type", "text/plain");
		return uf;
	}

	@Test
	public void storesLinksAndDeletesFiles() throws Exception {
		MongoFileManager fm = new MongoFileManager();
		// The length "5" is the byte count of "first" in UTF-8; "other" is also 5 bytes, which
		// makes m-3 match m-1 on size.
		fm.insertFile("m-1", "folder-1", "a.txt", "text/plain", "5", upload("first"), "u1", "", "", "d1");
		assertEquals("first", new String(Files.readAllBytes(fm.getEFile("m-1").getFile().toPath()), StandardCharsets.UTF_8));
		assertEquals("a.txt", fm.getFileObject("m-1")[2]);

		// Same content: stored as a link to m-1 in another folder.
		fm.insertFile("m-2", "folder-2", "b.txt", "text/plain", "5", upload("first"), "u2", "", "", "d2");
		assertEquals("first", new String(Files.readAllBytes(fm.getEFile("m-2").getFile().toPath()), StandardCharsets.UTF_8));
		// folder-2 holds one entry: the link to m-1's content.
		assertEquals(1, fm.getFolderObject("folder-2").length);

		// Same length and content type but other content: stored as its own file.
		fm.insertFile("m-3", "folder-3", "c.txt", "text/plain", "5", upload("other"), "u3", "", "", "d3");
		assertEquals("other", new String(Files.readAllBytes(fm.getEFile("m-3").getFile().toPath()), StandardCharsets.UTF_8));

		// Deleting the link removes only folder-2's entry; the original in folder-1 stays.
		fm.deleteFile("m-2");
		assertEquals(0, fm.getFolderObject("folder-2").length);
		assertEquals(1, fm.getFolderObject("folder-1").length);
	}

	@Test
	public void findsTagsByTypeAndByFolder() throws Exception {
		MongoFileManager fm = new MongoFileManager();
		fm.insertFile("t-1", "tag-folder", "t.txt", "text/plain", "3", upload("tag"), "u1", "", "", "d4");
		// The ids are quoted the way an SQL in-list expects. Type "0" tags the folder and "1" tags
		// the file, and each is then queried by that id.
		fm.createTag("u1", "red", "0", new String[] { "tag-folder" });
		fm.createTag("u1", "blue", "1", new String[] { "t-1" });
		assertEquals(1, fm.getUserAuthFileTag("'tag-folder'", "red").length);
		assertEquals(1, fm.getUserAuthFolderTag("'t-1'", "blue").length);
		String[][] folderTags = fm.getUserAuthFolderTag("'tag-folder'");
		assertEquals(1, folderTags.length);
		assertEquals("blue", folderTags[0][0]);
	}

	@Test(timeout = 120000)
	public void imageConvertTaskStoresViewAndThumbnail() throws Exception {
		// Error output is merged into stdout so that a single read sees all the output. A missing
		// tool skips the test through Assume instead of failing it.
		Process p = new ProcessBuilder("convert", "-version").redirectErrorStream(true).start();
		Assume.assumeTrue("ImageMagick is not installed",
				new String(p.getInputStream().readAllBytes()).contains("ImageMagick") && p.waitFor() == 0);
		EFile src = new EFile("bmp");
		try (FileOutputStream out = src.getOutputStream()) {
			// Writes a 200×100 image, all black since nothing is drawn.
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "bmp", out);
		}
		src.setAttribute("file-name", "pic.bmp");
		// Capacity 1, so the second task finds the queue full.
		BlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
		new ImageConvertTask(queue, src, "img-1").run();
		// Nothing takes from the task queue, so a conversion must still end when it is full.
		new ImageConvertTask(queue, src, "img-2").run();
		// Only the first task's message fits, so exactly one "Converting:" message is read back.
		assertEquals("Converting:pic.bmp", queue.poll());

		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		// The view copy is stored in the "viewfile" bucket under the task's id and keeps the
		// source width of 200.
		GridFSDBFile view = new GridFS(mdb, "viewfile").findOne(new BasicDBObject("_id", "img-1"));
		BufferedImage png = ImageIO.read(view.getInputStream());
		assertEquals(200, png.getWidth());
		GridFSDBFile thumb = new GridFS(mdb, "thumbnail").findOne(new BasicDBObject("_id", "img-1"));
		png = ImageIO.read(thumb.getInputStream());
		// The 200×100 source gives an 80×60 PNG thumbnail.
		assertArrayEquals(new int[] { 80, 60 }, new int[] { png.getWidth(), png.getHeight() });
		assertTrue(thumb.getContentType().equals("image/png"));
	}
}
