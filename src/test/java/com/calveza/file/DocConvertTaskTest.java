package com.calveza.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.core.KingleSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Document conversion to PDF through the converter KingleSystem builds from the doc-config
 * element. Runs only where LibreOffice (soffice) is installed and doc-config is configured.
 */
public class DocConvertTaskTest {

	@BeforeClass
	public static void start() {
		if (System.getProperty("yacus_config") == null)
			System.setProperty("yacus_config", new File("src/main/webapp/WEB-INF/kingle.xml").getAbsolutePath());
		KingleSystem.SERVER_START();
	}

	@Test
	public void convertsATextDocumentToPdf() throws Exception {
		Assume.assumeTrue("LibreOffice is not installed", new File("/usr/bin/soffice").exists());
		Assume.assumeNotNull(KingleSystem.getDocumentConverter());
		File in = File.createTempFile("doc", ".txt");
		File out = File.createTempFile("doc", ".pdf");
		Files.write(in.toPath(), "hello office".getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals("application/pdf", DocConvertTask.convertDocxToPDF(in, "pdf", out).getMediaType());
			assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		} finally {
			in.delete();
			out.delete();
		}
	}
}
