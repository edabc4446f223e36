package com.drariria.scraper.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Stand-in for Web-Harvest's CommonUtil (the scraping engine is served by no registry).
 */
public class CommonUtil {
	/** The file's text in the given charset (UTF-8 when none is given). */
	public static String readStringFromFile(File file, String charset) throws IOException {
		return new String(Files.readAllBytes(file.toPath()),
				Charset.forName(charset == null || charset.length() == 0 ? "UTF-8" : charset));
	}
}
