package com.calveza.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;
import com.mongodb.BasicDBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Document conversion to PDF by DocConvertTask through the converter KingleSystem builds from the
 * doc-config element of src/test/resources/files/kingle-office.xml (LibreOffice started by the
 * platform, stopped with it); the view copy goes to GridFS of an in-JVM MongoDB on 127.0.0.1:27117.
 * Runs where LibreOffice (soffice) is installed.
 */
public class DocConvertTaskTest {
	private static MongoServer server;

	@BeforeClass
	public static void start() {
		// A failed assumption here skips the class instead of failing it, but JUnit still runs
		// stop(), where server is still null.
		Assume.assumeTrue("LibreOffice is not installed", new File("/usr/bin/soffice").exists());
		server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 27117);
		// This must be set before SERVER_START so the platform builds its document converter from
		// this file.
		System.setProperty("yacus_config", new File("src/test/resources/files/kingle-office.xml").getAbsolutePath());
		KingleSystem.SERVER_START();
	}

	@AfterClass
	public static void stop() {
		// Stops the office process with the platform.
		KingleSystem.SERVER_STOP();
		// This is null when the assumption above skipped the class before the server was created.
		if (server != null)
			server.shutdownNow();
	}

	@Test
	public void convertsATextDocumentToAStoredPdf() throws Exception {
		assertNotNull(KingleSystem.getDocumentConverter());
		EFile in = new EFile("txt");
		try (FileOutputStream out = in.getOutputStream()) {
			out.write("hello office".getBytes(StandardCharsets.UTF_8));
		}
		// The task puts one progress message. Capacity 1 is enough, and poll returns null instead
		// of waiting if nothing was put.
		BlockingQueue<String> queue = new ArrayBlockingQueue<>(1);
		new DocConvertTask(queue, in, "doc-1", "pdf").run();
		assertEquals("Converting:" + in.getFile().getName(), queue.poll());

		GridFSDBFile view = new GridFS(ConnectionManager.currentManager().getMongoDB("utils"), "viewfile")
				.findOne(new BasicDBObject("_id", "doc-1"));
		assertEquals("application/pdf", view.getContentType());
		// "%PDF" is the PDF file header. ISO-8859-1 maps each byte to exactly one char, so the
		// four bytes compare as four characters.
		assertTrue(new String(view.getInputStream().readNBytes(4), StandardCharsets.ISO_8859_1).equals("%PDF"));
	}
}
