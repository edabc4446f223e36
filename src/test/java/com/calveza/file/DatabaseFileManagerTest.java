/*
 * Follows one file through its whole life in the database-backed file manager, all in a single
 * test. It clears the test folder and stores a generated 160x120 PNG. It then reads the row and
 * the content back, renames the file, lists the folder and deletes the file. Each step relies on
 * the one before, so their order matters, and the platform is started once beforehand.
 */
package com.calveza.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdedex.EFile;
import com.evdedex.WebAppTestSupport;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files kept in PostgreSQL (connection "utils"): upload, read back, rename, list by folder, delete.
 */
public class DatabaseFileManagerTest {

	@BeforeClass
	public static void start() {
		WebAppTestSupport.startPlatform();
	}

	@Test
	public void storesReadsRenamesAndDeletesAFile() throws Exception {
		DatabaseFileManager fm = new DatabaseFileManager();
		// Clears leftovers from an earlier run so the folder count below starts from zero.
		fm.deleteFileInFolder("db-test-folder");
		EFile uf = new EFile("png");
		try (FileOutputStream out = uf.getOutputStream()) {
			ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", out);
		}
		byte[] content = Files.readAllBytes(uf.getFile().toPath());
		fm.insertFile("db-test-file", "db-test-folder", "pic.png", "image/png", "" + content.length, uf, "u1", "", "", "d1");

		Object[] row = fm.getFileObject("db-test-file");
		assertEquals("pic.png", row[2]);
		assertEquals("u1", row[4]);
		BufferedImage thumbnail = ImageIO.read(((EFile) row[10]).getFile());
		// The stored thumbnail is 80 pixels wide, half of the 160-pixel source image.
		assertEquals(80, thumbnail.getWidth());
		assertArrayEquals(content, Files.readAllBytes(fm.getEFile("db-test-file").getFile().toPath()));

		fm.rename("db-test-file", "renamed.png");
		Object[][] inFolder = fm.getFolderObject("db-test-folder");
		assertEquals(1, inFolder.length);
		assertEquals("renamed.png", inFolder[0][2]);

		fm.deleteFile("db-test-file");
		assertEquals(0, fm.getFolderObject("db-test-folder").length);
		assertNull(fm.getEFile("db-test-file"));
	}
}
