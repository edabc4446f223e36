/*
 * Loads one JavaScript library by dotted name, for example "ui.grid" into js_lib/ui/grid.js. It
 * builds the .js by compressing the matching .jss when the .js is missing, or when js_debug is "1"
 * and the .jss is newer. It then runs I18n preprocessing, reads the .js lines into content and
 * registers that buffer in the caller's libHash. The caller-supplied libSet stops one name loading
 * twice: a second construction with a claimed name leaves content empty. Compressor options set
 * through the setters only affect later compile calls, because the constructor compiles with the
 * defaults.
 */
package com.drariria.js;

import com.drariria.i18n.I18n;
import com.drariria.util.Files;
import com.evdedex.core.KingleSystem;
import com.drariria.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;
import java.util.Hashtable;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

/**
 * 加工KingLib.js所需的数据类
 */
public class JavaScript {
	/**
	 * The value stored for a name is the content buffer of the instance that loaded it (the same
	 * object), which JavaScriptFactory compares by identity.
	 */
	public Hashtable<String, StringBuffer> libHash = new Hashtable<String, StringBuffer>();// 已加载代码段的库集合,这里需要注意：这是个公共容器.
	/**
	 * Names already claimed in this build; a name is added before its file is read, so repeats
	 * short-circuit.
	 */
	public HashSet<String> libSet = new HashSet<String>();
	public File jsFile; // js文件
	public String name; // javascipt标识
	public long lastModified; // js文件最后修改时间
	public StringBuffer content = new StringBuffer(); // 代码段

	// compiler options
	private String charset = "UTF-8";
	private boolean munge = false;
	private boolean preserveAllSemiColons = true;
	private boolean disableOptimizations = false;
	private int linebreakpos = -1;

	public final static String separator = java.io.File.separator;
	/**
	 * Root directory for all library files, read once from KingleSystem when the class loads.
	 */
	public static final String path = (String) KingleSystem
			.getProperty("js_lib");
	public static final String jsDebug = (String) KingleSystem
			.getProperty("js_debug");

	@SuppressWarnings("unchecked")
	public JavaScript(String name, HashSet<String> libSet,
			Hashtable<String, StringBuffer> libHash) {
		try {
			// The dots become directory levels: "ui.grid" gives ["ui","grid"], joined with the
			// file separator under path.
			String[] fileName = name.split("\\.");
			File envFile = null;
			this.libSet = libSet;
			this.libHash = libHash;
			this.jsFile = new File(path + separator
					+ Strings.arrayJoin(fileName, separator) + ".js");
			this.name = name;
			if (!libSet.contains(name)) {
				// The name is claimed before loading, so a failure would leave it claimed; the
				// catch block unclaims it unless libHash already holds it.
				libSet.add(name);
				// Taken before any compile, so after a rebuild this still holds the old time (0
				// when the .js did not exist).
				this.lastModified = this.jsFile.lastModified();
				if (this.jsFile.exists()) {
					// An unset js_debug is treated as non-debug mode.
					if ("1".equals(jsDebug)) {
						// 调试模式下,jss比js新时重新编译
						envFile = new File(path + separator
								+ Strings.arrayJoin(fileName, separator)
								+ ".jss");
						boolean update = needUpdate(envFile, this.jsFile);
						if (update) {
							// compile writes to this.jsFile, so the .js is overwritten in place
							// before it is read below.
							this.compile(envFile);
							this.jsFile = new File(path + separator
									+ Strings.arrayJoin(fileName, separator)
									+ ".js");
						}
					}
				} else {
					// js文件不存在,从jss编译生成js
					envFile = new File(path + separator
							+ Strings.arrayJoin(fileName, separator) + ".jss");
					this.compile(envFile);
					this.jsFile = new File(path + separator
							+ Strings.arrayJoin(fileName, separator) + ".js");
				}
				// 国家化编译
				I18n.jsPreprocessing(path, this.jsFile, this.content);
				// The file is always read as UTF-8, whatever charset was set for compiling; each
				// line is re-terminated with '\n'.
				String[] lines = Files.readString(this.jsFile, "UTF-8");
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					content.append(line + '\n');
				}
				// Only reached for a newly claimed name, so the stored buffer is always this
				// instance's own content.
				this.libHash.put(name, content);
			}
		} catch (Exception e) {
			// A failed load is unregistered so it can be retried, and the failure is passed on.
			if (this.name != null && this.libSet != null && this.libHash != null
					&& !this.libHash.containsKey(this.name)) {
				this.libSet.remove(this.name);
			}
			// Checked and unchecked exceptions alike are rethrown wrapped, so callers see only
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 压缩jss源文件并写入js文件
	 */
	public void compile(File fileFlow) {
		Reader in = null;
		Writer out = null;
		try {
			in = new InputStreamReader(new FileInputStream(fileFlow), charset);
			JavaScriptCompressor compressor = new JavaScriptCompressor(in,
					new ErrorReporter() {
				public void warning(String message, String sourceName,
						int line, String lineSource, int lineOffset) {
					// A negative line means the compressor had no source position, so only the
					// message is printed.
					if (line < 0) {
						System.err.println("\n[WARNING] " + message);
					} else {
						System.err.println("\n[WARNING] " + line
								+ ':' + lineOffset + ':' + message);
					}
				}

				public void error(String message, String sourceName,
						int line, String lineSource, int lineOffset) {
					if (line < 0) {
						System.err.println("\n[ERROR] " + message);
					} else {
						System.err.println("\n[ERROR] "+"file:'"+ sourceName+"' " +"at "+line + ':' + lineOffset
								+ ':' + message);
					}
				}

				public EvaluatorException runtimeError(String message,
						String sourceName, int line, String lineSource,
						int lineOffset) {
					// Reports the error first, then returns the exception for the compressor to
					// throw.
					error(message, sourceName, line, lineSource, lineOffset);
					return new EvaluatorException(message);
				}
			});
			// With no target file the compressed output goes to standard output.
			if (this.jsFile == null) {
				out = new OutputStreamWriter(System.out, charset);
			} else {
				out = new OutputStreamWriter(new FileOutputStream(this.jsFile),
						charset);
			}
			// Arguments follow YUI's compress signature; linebreakpos -1 inserts no line breaks,
			// and false turns verbose output off.
			compressor.compress(out, linebreakpos, this.munge, false,
					this.preserveAllSemiColons, this.disableOptimizations);
		} catch (Exception e) {
			// Compile failures are printed and not rethrown, so the constructor goes on to read
			// whatever .js file exists.
			e.printStackTrace();
			return;
		} finally {
			// Closing the writer flushes it; without this the .js could be left partly written.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setCharSet(String charset) {
		this.charset = charset;
	}

	public void setPreserveAllSemiColons(boolean preserveAllSemiColons) {
		this.preserveAllSemiColons = preserveAllSemiColons;
	}

	public void setDisableOptimizations(boolean disableOptimizations) {
		this.disableOptimizations = disableOptimizations;
	}

	public void setLineBreakPos(int linebreakpos) {
		this.linebreakpos = linebreakpos;
	}

	public void setMunge(boolean munge) {
		this.munge = munge;
	}

	/**
	 * @return 文件地址
	 */
	public File getJavaScriptFile() {
		return this.jsFile;
	}

	/**
	 * @return JavaScript标示
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return 使用到的构建链表
	 */
	public HashSet getLibSet() {
		return this.libSet;
	}

	public void setLibSet(String name) {
		this.libSet.add(name);
	}

	/**
	 * @return JS构建库 存储结构名称= name
	 */
	public Hashtable getLibs() {
		return this.libHash;
	}

	/**
	 * 上次修改文件的时间
	 * 
	 * @return long lastModified
	 */
	public long LastModified() {
		return this.lastModified;
	}

	/**
	 * JS内容
	 */
	public StringBuffer getContent() {
		return this.content;
	}

	/**
	 * 比较jss最后修改时间和js最后修改时间判断是否重新编译
	 */
	private boolean needUpdate(File jssFile, File jsFile) {
		// Returns whatever Files.isUpdated reports for the .jss against the .js.
		if (com.drariria.util.Files.isUpdated(jssFile, jsFile)) {
			return true;
		}
		return false;
	}

}
