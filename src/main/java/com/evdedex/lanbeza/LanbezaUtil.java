/*
 * Path helpers for templates: recursive listing of .jcp and .jss files, mapping a virtual URI to
 * its template file, and deriving the class name, Java source path and class file path for a URI.
 * Every method is static and the private constructor prevents instances.
 */
package com.evdedex.lanbeza;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * JCP功能实现
 */
public final class LanbezaUtil {
	private static final String separator = File.separator;

	/**
	 * 返回JCP文件列表.
	 * 
	 * @param file
	 *            文件
	 * @param disable
	 *            不访问文件夹名字
	 * 
	 * @return JCP文件列表
	 * @throws IOException
	 *             文件读取错误
	 */
	public static String[] getJcpFiles(File file, String disable)
			throws IOException {
		// listFiles returns null for a non-directory or an unreadable one, which yields an empty
		// list.
		File[] files = file.listFiles();
		if (files == null)
			return new String[0];
		ArrayList list = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (!(files[i].isDirectory())) {
				String path = files[i].getCanonicalPath();
				if (path.endsWith(".jcp"))
					list.add(path);
			} else if (disable.indexOf(files[i].getName()) == -1) {
				String[] sublist = getJcpFiles(files[i], disable);
				for (int j = 0; j < sublist.length; j++)
					list.add(sublist[j]);
			}
		}
		String[] fileList = new String[list.size()];
		list.toArray(fileList);
		return fileList;
	}

	/**
	 * 返回JSS文件列表.
	 * 
	 * @param file
	 *            文件
	 * @param disable
	 *            访问的名字列表
	 * 
	 * @return JSS文件列表
	 * @throws IOException
	 *             文件读取错误
	 */
	public static String[] getJSSFiles(File file, String disable)
			throws IOException {
		File[] files = file.listFiles();
		if (files == null) {
			return new String[0];
		}

		System.out.println(new StringBuilder("--扫描目录 : ").append(
				file.getCanonicalPath()).toString());

		ArrayList list = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			// Here the test is reversed: only entries whose names occur in disable are visited.
			if (disable.indexOf(files[i].getName()) == -1)
				continue;

			if (files[i].isDirectory()) {
				String[] sublist = getJSSFiles(files[i], disable);
				for (int j = 0; j < sublist.length; j++) {
					list.add(sublist[j]);
				}
			}else{
				String path = files[i].getCanonicalPath();
				if (path.endsWith(".jss"))
					list.add(path);
			}
		}
		String[] fileList = new String[list.size()];
		list.toArray(fileList);
		return fileList;
	}

	/**
	 * 返回JCP文件路径.
	 * 
	 * @param jcpUri
	 *            JCP虚拟路径
	 * @param prefix
	 *            虚拟路径前缀
	 * @param path
	 *            对应的JCP目录
	 * 
	 * @return JCP文件路径
	 */
	public static String getJcpPath(final String jcpUri, final String prefix,
			final String path) {
		// Replaces the prefix with the directory, e.g. prefix /, path /srv/web and URI /a/b.jcp
		// give /srv/web/a/b.jcp.
		return new StringBuilder(String.valueOf(path)).append(separator).append(
				jcpUri.substring(prefix.length())).toString();
	}

	/**
	 * 数组连接
	 * 
	 * @param arr
	 *            要连接的数组
	 * @param limit
	 *            之间的标记
	 * @return 连接后的字符串
	 */
	public static final String arrayJoin(Object[] arr, String limit) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			// The separator goes only between elements; an empty array gives an empty string.
			if (i != 0) {
				sb.append(limit);
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	/**
	 * 获取JCP文件信息
	 * 
	 * @param uri
	 *            JCP虚拟目录
	 * @param cacheDir
	 *            构建目录
	 * @param classDir
	 *            输出目录
	 * @return 文件信息 [类型名 szName,构建文件 javaPath,输出文件 classFile,包名 pack]
	 */
	public static String[] getJcpInfo(String uri, String cacheDir,
			String classDir) {
		// The URI must start with one character, normally /, and end in a four-character extension
		// such as .jcp.
		uri = uri.substring(1);
		uri = uri.substring(0, uri.length() - 4);
		// Doubling underscores before joining folders with one underscore keeps names apart:
		// /a_b/c.jcp gives a__b_c while /a/b_c.jcp gives a_b__c.
		uri = uri.replaceAll("_", "__");

		String[] forders = uri.split("/");

		String className = LanbezaUtil.arrayJoin(forders, "_");

		final String javaPath = new StringBuilder(String.valueOf(cacheDir)).append(separator)
				.append("lanbeza").append(separator).append(className).append(
						".java").toString();

		final String classFile = new StringBuilder(String.valueOf(classDir)).append(separator)
				.append("lanbeza").append(separator).append(className).append(
						".class").toString();

		// For example /admin/list.jcp gives admin_list, <cacheDir>/lanbeza/admin_list.java,
		// <classDir>/lanbeza/admin_list.class and package lanbeza.
		return new String[] { className, javaPath, classFile, "lanbeza" };
	}

	/**
	 * 构造函数
	 */
	private LanbezaUtil() {
	}
}
