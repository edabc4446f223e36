/*
 * Static file helpers for the i18n runtime: recursive searches that collect matching file paths
 * into a list the caller supplies, UTF-8 reads and writes of whole files, and extraction of
 * two-column id/value tables from a row-based string table.
 */
package com.drariria.i18n.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class I18nUtils {

	/**
	 * Walks path depth-first and adds each file whose lowercased name equals name and whose full
	 * path contains "lang", so name must be lowercase to match. A path that is itself a file is
	 * added without any test, and a missing path leaves array unchanged.
	 */
	public static ArrayList<String> findFile(ArrayList<String> array,
			String name, String path) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] filelist = file.listFiles();
				if (filelist.length > 0) {
					for (int i = 0; i < filelist.length; i++) {
						if (filelist[i].isDirectory())
							findFile(array, name, filelist[i].getPath());
						else if (filelist[i].getName().toLowerCase().equals(name)
								&&filelist[i].getPath().indexOf("lang")>-1)
								array.add(filelist[i].getPath());
					}
					return array;
				}
			} else {
				array.add(file.getPath());
			}
		}
		return array;
	}
	
	/**
	 * Same walk as findFile, but a file matches when name occurs anywhere in its lowercased name,
	 * and there is no "lang" path test.
	 */
	public static ArrayList<String> findFileEndWith(ArrayList<String> array,
			String name, String path) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] filelist = file.listFiles();
				if (filelist.length > 0) {
					for (int i = 0; i < filelist.length; i++) {
						if (filelist[i].isDirectory())
							findFileEndWith(array, name, filelist[i].getPath());
						else if (filelist[i].getName().toLowerCase().indexOf(name)!=-1)
								array.add(filelist[i].getPath());
					}
					return array;
				}
			} else {
				array.add(file.getPath());
			}
		}
		return array;
	}
	public static String readUTF8(File file) throws IOException {
		InputStreamReader fr = null;
		try {
			fr = new InputStreamReader(new FileInputStream(file), "UTF-8");
			char[] cbuf = new char[(int) file.length()];
			// the file length in bytes is an upper bound for the number of chars
			int len = 0, n;
			// read may return fewer chars than requested, so the loop continues until the buffer
			// is full or read reports the end of the stream.
			while (len < cbuf.length && (n = fr.read(cbuf, len, cbuf.length - len)) > 0)
				len += n;
			return new String(cbuf, 0, len);
		} finally {
			if (fr != null)
				fr.close();
		}
	}

	public static void writeUTF8(File file, String content) throws IOException {
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(content);
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * The caller owns the returned writer and must close it.
	 */
	public static Writer getUTF8Writer(File file) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
	}

	/**
	 * Builds an [id, value] pair for each row: row {"k","a","b"} with idIndex 0 and columnIndex 2
	 * gives {"k","b"}.
	 */
	public static String[][] getColumn(String[][] table, int idIndex,
			int columnIndex) {
		String[][] column = new String[table.length][2];		
		for (int i = 0; i < table.length; i++) {
			column[i][0] = table[i][idIndex];
			column[i][1] = table[i][columnIndex];
		}

		return column;
	}

	/**
	 * Works like the overload above, but every pair gets the fixed id.
	 */
	public static String[][] getColumn(String[][] table, String id,
			int columnIndex) {
		String[][] column = new String[table.length][2];		
		for (int i = 0; i < table.length; i++) {
			column[i][0] = id;
			column[i][1] = table[i][columnIndex];
		}
		return column;
	}
}
