package lanbeza;

import static org.junit.Assert.assertEquals;

import com.calveza.file.FileListFactory;
import com.evdedex.core.KingleSystem;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file service on the MongoDB file store (file_store=mongodb, an in-JVM MongoDB on 127.0.0.1:27117) with the
 * document converter of doc-config (the shipped kingle.xml with both switched on): an uploaded text document gets its
 * PDF view, an image uploaded from disk or from a URL its PNG view. Runs where LibreOffice (soffice) and ImageMagick (convert) are installed.
 */
public class FileServiceMongoPagesTest {
	private static MongoServer server;

	@BeforeClass
	public static void start() throws Exception {
		// An assumption in a @BeforeClass skips the whole class instead of failing it, and leaves
		// server null; stop checks for that.
		Assume.assumeTrue("LibreOffice is not installed", new File("/usr/bin/soffice").exists());
		Assume.assumeTrue("ImageMagick is not installed", new File("/usr/bin/convert").exists() || new File("/usr/local/bin/convert").exists());
		server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 27117);
		// the shipped config as the README has it changed: the MongoDB file store and doc-config on
		String config = Files.readString(Paths.get("src/main/webapp/WEB-INF/kingle.xml"))
				.replace("name=\"file_store\" value=\"database\"", "name=\"file_store\" value=\"mongodb\"")
				.replace("<doc-config office-port=\"2002\"/> -->", "--> <doc-config office-port=\"2002\"/>");
		// The changed copy goes under target, so the shipped kingle.xml is never rewritten.
		Path file = Paths.get("target/kingle-mongodb.xml");
		Files.writeString(file, config);
		// This is set here, before any test reads a page, so the platform starts with the copy
		// that has the MongoDB store and doc-config on.
		System.setProperty("yacus_config", file.toAbsolutePath().toString());
	}

	@AfterClass
	public static void stop() {
		// Stops the office process with the platform.
		KingleSystem.SERVER_STOP();
		// server is still null when an assumption in start skipped the class.
		if (server != null)
			server.shutdownNow();
	}

	/** A text document in the OpenDocument format: the zip of its mimetype, manifest and content. */
	private static byte[] odt(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
			ZipEntry first = new ZipEntry("mimetype");
			// A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream
			// throws. OpenDocument readers expect mimetype as the first entry, uncompressed.
			first.setMethod(ZipEntry.STORED);
			first.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			first.setCrc(crc.getValue());
			zip.putNextEntry(first);
			zip.write(mimetype);
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
					+ "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>")
					.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("content.xml"));
			// text goes into the XML unescaped, so it must not contain markup characters such as
			// '<' or '&'.
			zip.write(("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
					+ " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
					+ "<office:body><office:text><text:p>" + text + "</text:p></office:text></office:body></office:document-content>")
					.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	@Test
	public void uploadedDocumentAndImageGetTheirViews() throws Exception {
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		// A blank 40x30 GIF is enough. Its views have to come back as PNG, which shows a
		// conversion ran.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
		String folder = FileServicePagesTest.folder();
		FileServicePagesTest.uploadFromDisk(folder, "letter.odt", odt("hello office"));
		FileServicePagesTest.uploadFromDisk(folder, "picture.gif", gif.toByteArray());
		FileServicePagesTest.uploadFromUrl(folder, "linked.gif", gif.toByteArray());

		Map<String, String> files = FileServicePagesTest.listed(folder);
		String[] pdf = null;
		// This polls at most 600 times, 100 ms apart: about 60 seconds for the PDF view to appear
		// after the upload has answered.
		for (int i = 0; i < 600 && (pdf == null || !"application/pdf".equals(pdf[1])); i++) {
			Thread.sleep(100);
			pdf = FileListFactory.getInstance().getFileManager().getViewInfo(files.get("letter.odt"));
		}
		assertEquals("application/pdf", pdf[1]);
		// The image views are checked once, after the wait for the PDF.
		assertEquals("image/png", FileListFactory.getInstance().getFileManager().getViewInfo(files.get("picture.gif"))[1]);
		assertEquals("image/png", FileListFactory.getInstance().getFileManager().getViewInfo(files.get("linked.gif"))[1]);
	}
}
