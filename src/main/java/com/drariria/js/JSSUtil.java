/*
 * Recursively collects the canonical paths of every file ending in .jss under a directory. It
 * descends depth-first into subdirectories, except those whose names appear in the ignore string,
 * and returns an empty array when the directory cannot be listed.
 */
package com.drariria.js;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 遍历js源文件目录下所有jss文件
 */
public final class JSSUtil{
	public static String[] getJSSFiles(final File f, String ignore)
			throws IOException {
		File[] fa = f.listFiles();
		if (fa == null)
			return new String[0];
		System.out.println("--扫描目录 : " + f.getCanonicalPath());
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < fa.length; i++) {
			if (fa[i].isDirectory() == false) {
				String path = fa[i].getCanonicalPath();
				if (path.endsWith(".jss"))
					list.add(path);
			} else {
				// This is a substring test, not an exact match: with ignore "lib,test", folders
				// named "lib", "test" or even "es" are all skipped.
				if (ignore.indexOf(fa[i].getName()) != -1) {
					continue;
				}
				String[] pathSubs = getJSSFiles(fa[i], ignore);
				for (int j = 0; j < pathSubs.length; j++)
					list.add(pathSubs[j]);
			}
		}
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}
	private JSSUtil() {
	}

}
