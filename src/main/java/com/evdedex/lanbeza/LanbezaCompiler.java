/*
 * Translates template files into Java servlet source. compileServlet reads the template lines and
 * rewrites marker lines such as @class{ or @get{ into class and method headers. compile then turns
 * each <? ... ?> block into string literals and print calls, producing one output line per input
 * line so javac line numbers match the template. The block state (startFlag, literalFlag,
 * printFlag) and the print call name live in fields, so an instance handles one file at a time and
 * reset must run between files. main converts a file or directory tree, compiles the generated
 * sources with JavaCompiler and rewrites compiler messages to name the templates.
 */
package com.evdedex.lanbeza;

import com.evdedex.core.KingleSystem;
import com.drariria.util.Search;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * JCP编译器
 */
public final class LanbezaCompiler {
	private static final String markStart = "<?";
	private static final String markEnd = "?>";
	private static final String printMark = "@#";
	/**
	 * Name of the output call used by print blocks; set by the first class marker or by a @# line,
	 * and kept until reset.
	 */
	private String prints = null;

	/**
	 * True when the current block began at the start of its line, so its pieces become print
	 * statements instead of parts of a string expression.
	 */
	private boolean printFlag = false;
	private boolean startFlag = false;
	private boolean literalFlag = false;
	/**
	 * Charset used only for reading templates; generated Java is always written as UTF-8.
	 */
	private String charset = "UTF-8";

	/**
	 * 重置编译器
	 */
	public void reset() {
		// prints is cleared here as well, unlike in compile, so the next file's class marker can
		// choose its default again.
		this.prints = null;
		this.printFlag = false;
		this.startFlag = false;
		this.literalFlag = false;
	}

	/**
	 * 编译JCP文件
	 * 
	 * @param lanbezaFile
	 *            JCP文件
	 * @param javaFile
	 *            JAVA文件
	 * @param className
	 *            编译类名
	 * @param packName
	 *            编译包名
	 * @return 是否编译
	 * @throws LanbezaCompileException
	 *             编译失败
	 * @throws IOException
	 *             文件读写失败
	 */
	public boolean compileServlet(File lanbezaFile, File javaFile,
			String className, String packName) throws IOException,
			LanbezaCompileException {
		// An empty template produces no Java file and is reported to the caller as not compiled.
		String[] code = readFile(lanbezaFile, charset);
		if (code.length == 0)
			return false;
		// The package declaration is prefixed onto the first line instead of added as a new line,
		// keeping every Java line at its template line number for error mapping.
		code[0] = new StringBuilder("package ").append(packName).append(";")
				.append(code[0]).toString();
		for (int i = 1; i < code.length; i++) {
			String line = code[i];
			// A marker counts only when it is the whole trimmed line; the indexOf test just avoids
			// trimming lines that cannot match.
			if (((line.indexOf("@class{") != -1) && line.trim().equals("@class{"))
					|| ((line.indexOf("class ${") != -1) && line.trim().equals(
							"class ${"))) {
				code[i] = new StringBuilder("public class ")
						.append(className)
						.append(" extends com.drariria.KingleServlet{ ")
						.toString();
				// The default is kept when prints is already set; a @# line, handled later in
				// compile, still replaces it.
				if (this.prints == null)
					this.prints = "lanbeza.print";
			} else if (((line.indexOf("@lanbeza{") != -1) && line.trim().equals(
					"@lanbeza{"))) {
				code[i] = new StringBuilder("public class ")
						.append(className)
						.append(" extends com.evdedex.KingleServlet{ ")
						.toString();
				if (this.prints == null)
					this.prints = "out.print";
			} else if ((line.indexOf("@get{") != -1)
					&& line.trim().equals("@get{")) {
				// All handler headers share the same parameter list, so generated bodies can use
				// request, response and out directly.
				code[i] = "public void doGet(com.evdedex.KingleServletRequest request,com.evdedex.KingleServletResponse response,java.io.PrintWriter out)throws java.sql.SQLException,java.io.IOException,javax.servlet.ServletException{";
			} else if ((line.indexOf("@post{") != -1)
					&& line.trim().equals("@post{")) {
				code[i] = "public void doPost(com.evdedex.KingleServletRequest request,com.evdedex.KingleServletResponse response,java.io.PrintWriter out)throws java.sql.SQLException,java.io.IOException,javax.servlet.ServletException{";
			} else if ((line.indexOf("@get_xml{") != -1)
					&& line.trim().equals("@get_xml{")) {
				code[i] = "public void doGetXML(com.evdedex.KingleServletRequest request,com.evdedex.KingleServletResponse response,java.io.PrintWriter out)throws java.sql.SQLException,java.io.IOException,javax.servlet.ServletException{";
			} else if ((line.indexOf("@post_xml{") != -1)
					&& line.trim().equals("@post_xml{")) {
				code[i] = "public void doPostXML(com.evdedex.KingleServletRequest request,com.evdedex.KingleServletResponse response,java.io.PrintWriter out)throws java.sql.SQLException,java.io.IOException,javax.servlet.ServletException{";
			} else if (line.indexOf("@sub:") != -1) {
				line = line.trim();
				// The line is replaced only when splitKey yields exactly three parts, the middle
				// one becoming the private method name; otherwise the line stays as written.
				String[] arr = Search.splitKey(line, "@sub:", "{");
				if (arr.length == 3) {
					code[i] = new StringBuilder("private void ").append(arr[1]).append("(com.evdedex.KingleServletRequest request,com.evdedex.KingleServletResponse response,java.io.PrintWriter out)throws java.sql.SQLException,java.io.IOException,javax.servlet.ServletException{").toString();
				}
			}
		}

		writeFileUTF(javaFile, compile(lanbezaFile.toString(), code));
		return true;
	}

	/**
	 * 编译JacperCode
	 * 
	 * @param lanbezaFile
	 *            JCP文件路径
	 * @param lanbezaCode
	 *            JCP代码
	 * @return 编译后的JCP
	 * @throws LanbezaCompileException
	 *             编译错误
	 */
	public String[] compile(final String lanbezaFile, final String[] lanbezaCode)
			throws LanbezaCompileException {
		// Only the flags are cleared; prints carries over from compileServlet or earlier @# lines.
		this.printFlag = false;
		this.startFlag = false;
		this.literalFlag = false;
		// One slot per input line; a @# line leaves its slot null, which writeFileUTF writes as an
		// empty line so line numbers still match.
		final String[] javaCode = new String[lanbezaCode.length];
		String line = null;
		int len;
		int point;
		int markPos;
		for (int i = 0; i < lanbezaCode.length; i++) {
			line = lanbezaCode[i];
			if (line.indexOf(printMark) != -1) {
				String tmp = line.trim();
				// A trimmed line starting with @# sets the print call to the rest of the line,
				// e.g. @#out.write makes print blocks emit out.write(...); the line itself yields
				// no code.
				if (tmp.substring(0, 2).equals(printMark)) {
					this.prints = tmp.substring(2);
					continue;
				}
			}
			len = line.length();
			// printFlag is decided only while no block is open: a line whose trimmed text starts
			// with <? becomes print statements, while a block after other code on its line becomes
			// an expression.
			if (!startFlag) {
				if (line.indexOf(markStart) != -1) {
					String tmp = line.trim();
					if (tmp.substring(0, 2).equals(markStart)) {
						this.printFlag = true;
					}
				}
			}
			point = 0;
			markPos = 0;
			StringBuffer tmpLine = new StringBuffer(len);
			while (point < len) {
				if (!startFlag) {
					if (line.indexOf(markStart, point) != -1) {
						point = line.indexOf(markStart, point);
						// Text before <? is copied directly, without escaping.
						tmpLine.append(line.substring(0, point));
						// startFlag means a template block is open; literalFlag means we are inside
						// literal text between "<?" and "?>". Both persist across lines, so a
						// block may span many lines.
						startFlag = true;
						literalFlag = true;
						point += 2;
					} else {
						tmpLine.append(line);
						break;
					}
				}else{
					if (!literalFlag) {
						// Another <? ends the code piece, which append emits as a term joined with
						// + or as its own print call.
						if ((markPos = line.indexOf(markStart, point)) != -1) {
							append(tmpLine, line.substring(point, markPos));
							point = markPos + 2;
							literalFlag = true;
						} else {
							// A ?> while no literal is open is rejected; the debug info holds the
							// template line as :n:, the symbol, its position and the source line.
							if (line.indexOf(markEnd, point) != -1) {
								throw new LanbezaCompileException(
										"",
										lanbezaFile,
										new String[] {
												new StringBuilder(":").append(
														i + 1).append(":")
														.append("字符出现提前关闭的符号")
														.toString(),
												"符号:?>",
												new StringBuilder("位置:")
														.append(
																line
																		.indexOf(
																				markEnd,
																				point))
														.toString(), line, "" });
							}

							// A semicolon ends the block. For example, String s = <?Hi?>name;
							// becomes String s = "Hi"+name+""; and a print block <?Hi?>name;
							// becomes lanbeza.print("Hi");lanbeza.print(name); with no closing ""
							// since each piece is already a statement.
							if ((markPos = line.indexOf(";", point)) != -1) {
								append(tmpLine, line.substring(point, markPos));
								if (!printFlag) {
									tmpLine.append("\"\";");
								}
								startFlag = false;
								printFlag = false;
							} else {
								// Without a semicolon the expression goes on to the next line, so
								// the block stays open.
								append(
										tmpLine,
										new StringBuilder(line
												.substring(point)).append("\n")
												.toString());
							}
							break;
						}
					}else{
						// ?> ends the literal; the text before it is escaped and emitted, and
						// scanning resumes in code mode after the two marker characters.
						if ((markPos = line.indexOf(markEnd, point)) != -1) {
							append(tmpLine, line.substring(point, markPos));
							literalFlag = false;
							point = markPos + 2;
						} else {
							// A <? inside an open literal is an error.
							if (line.indexOf(markStart, point) != -1) {
								throw new LanbezaCompileException("", lanbezaFile,
										new String[] {
												new StringBuilder(":").append(
														i + 1).append(":")
														.append("出现符号错误")
														.toString(), "符号:<?",
												"位置:", line, "" });
							}
							// A literal running past the line end gets a newline, which convertStr
							// turns into \n, so the Java line stays single while the string keeps
							// the line break.
							append(tmpLine, new StringBuilder(line.substring(
									point)).append("\n").toString());
							break;
						}
					}
				}
			}
			javaCode[i] = tmpLine.toString();
		}
		return javaCode;
	}

	/**
	 * 转换字符串
	 * 
	 * @param input
	 * @return 插入程序字符串
	 */
	private final String convertStr(String input) {
		// Escapes backslash, double quote and newline so the text fits inside a Java string
		// literal, e.g. a"b becomes a\"b.
		final StringBuffer filtered = new StringBuffer(input.length());
		char c;
		for (int i = 0; i < input.length(); i++) {
			c = input.charAt(i);
			if (c == '\\') {
				filtered.append("\\\\");
			} else if (c == '"') {
				filtered.append("\\\"");
			} else if (c == '\n') {
				filtered.append("\\n");
			} else {
				filtered.append(c);
			}
		}
		return filtered.toString();
	}

	/**
	 * 按当前标记状态把文本写入输出行
	 */
	private final void append(StringBuffer sb, String text) {
		// Empty pieces add nothing, so back-to-back markers produce no stray + or empty print
		// call.
		if (text.equals(""))
			return;
		// Escaping applies only to literal text inside a block. Inside a block the output takes
		// one of four forms: code+, prints(code);, "text"+ or prints("text");.
		if (startFlag && literalFlag) {
			text = convertStr(text);
		}
		if (!startFlag) {
			sb.append(text);
		} else {
			if (!literalFlag) {
				if (!printFlag) {
					sb.append(text + "+");
				} else {
					sb.append(prints + "(" + text + ");");
				}
			} else {
				if (!printFlag) {
					sb.append(new StringBuilder("\"").append(text).append("\"+")
							.toString());
				} else {
					// String.valueOf keeps a null prints from failing the StringBuilder
					// constructor; it then shows as null.
					sb.append(new StringBuilder(String.valueOf(prints)).append("(\"").append(
							text).append("\");").toString());
				}
			}
		}
	}

	/**
	 * 获取文件真实路径
	 * 
	 * @param path
	 *            文件路径
	 * @return 真实路径
	 * @throws IOException
	 *             获取文件路径失败
	 */
	private static String getRealPath(String path) throws IOException {
		return new File(path).getCanonicalPath();
	}

	/**
	 * 读取文件
	 * 
	 * @param file
	 *            需要读取的文件
	 * @param charset
	 *            文件编码
	 * @return 读取的文件
	 * @throws IOException
	 *             读取错误
	 */
	public final static String[] readFile(File file, String charset)
			throws IOException {
		final ArrayList<String> list = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			String line = null;
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), charset));
			// readLine strips line terminators; the finally block closes the reader even when
			// reading fails.
			while ((line = reader.readLine()) != null)
				list.add(line);
		} finally {
			if (reader != null)
				reader.close();
		}

		String[] source = new String[list.size()];

		list.toArray(source);
		return source;
	}

	/**
	 * 写入UTF-8文件
	 * 
	 * @param file
	 *            需要写入的文件
	 * @param body
	 *            文件的内容
	 * @throws IOException
	 *             文件写入失败
	 */
	private final static void writeFileUTF(File file, String[] body)
			throws IOException {
		PrintWriter writer = null;
		try {
			// Parent directories are created before writing, so the target path needs a parent
			// part.
			new File(file.getParent()).mkdirs();

			writer = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			for (int i = 0; i < body.length; i++) {
				// Null slots are written as empty lines to keep the Java line count equal to the
				// template's.
				if (body[i] == null)
					body[i] = "";
				writer.println(body[i]);
			}
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * 编译程序入口
	 */
	public static void main(String[] args) throws Exception {
		// Arguments are the class output directory, the template root, a template file or
		// directory, an optional ignore list of directory names and an optional charset.
		final String classDir = getRealPath(args[0]);
		final String rootDir = getRealPath(args[1]);
		final File file = new File(args[2]);
		String ignoreList = "";
		if (args.length > 3)
			if ((args[3] != null) && (args[3].length() > 0))
				ignoreList = args[3];

		String[] jcpList;
		if (file.isDirectory()) {
			jcpList = LanbezaUtil.getJcpFiles(file, ignoreList);
		} else {
			String path = file.getCanonicalPath();
			// A single file argument must end in .jcp.
			if (!path.endsWith(".jcp")) {
				System.out.println("只能编译JCP文件 ");
				return;
			}
			jcpList = new String[] { path };
		}

		final String tempdir = KingleSystem.getTempDirectory();
		String uri, jcp;
		final int rootLen = rootDir.length();
		String[] info;
		// Maps each generated Java path back to its template path, used to rewrite compiler
		// messages.
		HashMap<String, String> map = new HashMap<String, String>();
		LanbezaCompiler jcpc = new LanbezaCompiler();
		// The charset is replaced only when the argument is not empty.
		if ((args.length > 4) && (args[4] != null) && (args[4].length() > 0))
			jcpc.charset = args[4];

		for (int i = 0; i < jcpList.length; i++) {
			jcp = jcpList[i];
			// The virtual URI is the template path with the root removed, e.g. root /srv/web and
			// /srv/web/a/b.jcp give /a/b.jcp.
			uri = jcp.substring(rootLen).replace('\\', '/');
			// Only info[0] (class name), info[1] (Java path in the temp directory) and info[3]
			// (package) are used here.
			info = LanbezaUtil.getJcpInfo(uri, tempdir, rootDir);

			// Needed because one compiler instance is reused for every file and compileServlet
			// only sets prints when it is null.
			jcpc.reset();
			if (!jcpc.compileServlet(new File(jcp), new File(info[1]), info[0],
					info[3]))
				System.out.println(new StringBuilder("文件 : ").append(jcp)
						.append("已被忽略").toString());
			else
				map.put(info[1], jcp);
		}

		final String[] files = new String[map.size()];
		// Compiler messages for generated files start with the temp directory; its first 8
		// characters (all of a shorter one) are used as a prefix test.
		final String starts = tempdir.substring(0, Math.min(8, tempdir.length()));
		// Nothing to compile when every template was skipped.
		if (files.length == 0)
			return;
		map.keySet().toArray(files);

		System.out.println(new StringBuilder("开始编译共(").append(files.length)
				.append(")个Java文件").toString());

		final JavaCompiler javac = new JavaCompiler(classDir);
		javac.setEncoding("UTF-8");
		String line;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Messages are captured in memory; a result of 0 or no output ends the run without
		// printing anything.
		if ((javac.compile(files, new PrintWriter(buf, true)) == 0)
				|| (buf.size() == 0)) {
			return;
		}

		int end;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(buf.toByteArray())));
		while ((line = reader.readLine()) != null) {
			// Lines that do not start with the temp prefix are printed unchanged.
			if (!(line.startsWith(starts) && ((end = line.indexOf(".java:")) != 0))) {
				System.out.println(line);
				continue;
			}
			// end + 5 spans the .java suffix, so a message like <tmp>/lanbeza/a_b.java:3: error
			// prints as <template path>:3: error.
			System.out.print(map.get(line.substring(0, end + 5)));
			System.out.println(line.substring(end + 5));
		}
	}
}
