/*
 * Serves template pages as servlets for virtual URIs. getServlet finds or creates one Manager per
 * URI in a shared map under its lock, and each Manager builds its servlet on first use. pathInfo
 * maps URI prefixes to template directories: a "-" directory or a missing template gives a Manager
 * that loads the class by name from the class path, while an existing template gets a
 * LanbezaManager that regenerates, recompiles and reloads it when the template changes. Compiler
 * errors are rewritten to point at template lines, and destroy clears the map and destroys every
 * managed servlet.
 */
package com.evdedex.lanbeza;

import com.drariria.KingleException;
import com.drariria.util.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * JCP虚拟环境
 */
public final class LanbezaContext {
	private static final Logger log = Logger
			.getLogger("com.evdedex.application");
	/**
	 * Keys are virtual URIs and values are Manager objects; getServlet reads and fills it while
	 * holding its lock.
	 */
	private final HashMap context = new HashMap();

	private final JavaCompiler javac;
	private final String javaDir;
	private final String classDir;
	/**
	 * Generated classes are always in this package, which JcpLoader relies on when serving names
	 * starting with lanbeza.
	 */
	private final String packageName = "lanbeza";

	private final ServletConfig servletConfig;
	private final String[][] pathInfo;

	/**
	 * 构造函数
	 * 
	 * @param javaDir
	 *            JAVA文件路径
	 * @param classDir
	 *            CLASS文件路径
	 * @param pathInfo
	 *            JCP目录同虚拟路径的对应关系
	 */
	public LanbezaContext(final ServletConfig config, final String javaDir,
			final String classDir, final String[][] pathInfo)
			throws IOException {
		this.javac = new JavaCompiler(classDir);
		this.javac.setEncoding("UTF-8");

		// Directories are made canonical once, in the caller's array itself; "-" marks a prefix
		// served only from the class path and is left as is.
		for (int i = 0; i < pathInfo.length; i++) {
			if (!"-".equals(pathInfo[i][1])) {
				pathInfo[i][1] = new File(pathInfo[i][1]).getCanonicalPath();
			}
		}

		this.javaDir = javaDir;
		this.classDir = classDir;
		this.pathInfo = pathInfo;
		this.servletConfig = config;
	}

	/**
	 * LanbezaContext
	 * 
	 * @param javaDir
	 * @param classDir
	 * @param rootPath
	 * @throws IOException
	 */
	public LanbezaContext(final ServletConfig config, final String javaDir,
			final String classDir, final String rootPath) throws IOException {
		// A single entry whose "/" prefix covers every URI beginning with /.
		this(config, javaDir, classDir, new String[][] { { "/", rootPath } });
	}

	/**
	 * 添加classPath
	 * 
	 * @param jarFile
	 */
	public void putClassPath(final String jarFile) {
		this.javac.appendPath(jarFile);
	}

	/**
	 * 获取Servlet对象
	 * 
	 * @param jcpInfo
	 *            文件路径
	 */
	public Servlet getServlet(final String jcpInfo)
			throws LanbezaNotFoundException, LanbezaCompileException,
			LanbezaInstantiationException, ServletException {
		Manager manager;
		// Lookup and creation run under the map lock so each URI gets one Manager; building the
		// servlet happens afterwards under the Manager's own lock.
		synchronized (this.context) {
			manager = (Manager) this.context.get(jcpInfo);
			if (manager == null) {
				manager = createManager(jcpInfo);
				this.context.put(jcpInfo, manager);
			}
		}
		return manager.getServlet();
	}

	/**
	 * 创建Servlet管理则
	 * 
	 * @param jcpInfo
	 *            文件路径
	 */
	private Manager createManager(String jcpInfo)
			throws LanbezaNotFoundException, LanbezaCompileException,
			LanbezaInstantiationException, ServletException {
		String[] info = LanbezaUtil.getJcpInfo(jcpInfo, this.javaDir,
				this.classDir);

		// Prefixes are tried in array order and the first match wins, so a more specific prefix
		// must come before a general one such as /.
		for (int i = 0; i < this.pathInfo.length; i++) {
			String prefix = this.pathInfo[i][0];
			String path = this.pathInfo[i][1];
			if (jcpInfo.startsWith(prefix)) {
				if ("-".equals(path))
					return new Manager(info[0], jcpInfo);

				File jcpFile = new File(LanbezaUtil.getJcpPath(jcpInfo, prefix,
						path));
				if (!jcpFile.exists())
					return new Manager(info[0], jcpInfo);

				return new LanbezaManager(info[0], jcpInfo, new File(info[1]),
						new File(info[2]), jcpFile);
			}
		}

		// Reached only when no prefix matches the URI.
		throw new LanbezaNotFoundException("无法找到虚拟路径");
	}

	/**
	 * 销毁所有JCP对象
	 */
	public void destroy() {
		// The managers are copied and the map cleared first; each destroy failure is printed and
		// the loop goes on to the rest.
		Manager[] array = new Manager[this.context.size()];
		this.context.values().toArray(array);
		this.context.clear();

		for (int i = 0; i < array.length; i++) {
			try {
				array[i].getServlet().destroy();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Servlet管理类.
	 */
	private class Manager {
		/**
		 * Created on first getServlet and kept until a LanbezaManager replaces it.
		 */
		Servlet instance = null;
		final String className;
		final String uri;

		Manager(final String className, final String uri) {
			this.className = className;
			this.uri = uri;
		}

		/**
		 * 获取Servlet对象
		 */
		protected synchronized Servlet getServlet() throws LanbezaCompileException,
				LanbezaNotFoundException, LanbezaInstantiationException,
				ServletException {
			if (this.instance == null) {
				try {
					// Loads through the normal class path by name; this path never compiles
					// anything.
					Servlet servlet = (Servlet) Class.forName(
							new StringBuilder(packageName).append(".").append(
									className).toString()).newInstance();
					// init runs before the instance is stored, so a failed init leaves it null and
					// the next call tries again.
					servlet.init(LanbezaContext.this.servletConfig);
					this.instance = servlet;
				} catch (InstantiationException e) {
					throw new LanbezaInstantiationException("初始化错误", e);
				} catch (IllegalAccessException e) {
					throw new LanbezaInstantiationException("初始化错误", e);
				} catch (ClassNotFoundException e) {
					log.log(Level.WARNING, "not Found File : " + className, e);
					throw new LanbezaNotFoundException("无法找到文件", e);
				}
			}
			return this.instance;
		}
	}

	/**
	 * Servlet管理类
	 */
	private class LanbezaManager extends Manager {
		private final File jcpFile;
		private final File javaFile;
		private final File classFile;

		/**
		 * Time of the last successful load; while it is 0, the first call checks the template
		 * against the class file.
		 */
		private long update = 0;

		LanbezaManager(String className, String uri, File javaFile,
				File classFile, File jcpFile) {
			super(className, uri);
			this.jcpFile = jcpFile;
			this.javaFile = javaFile;
			this.classFile = classFile;
		}

		/**
		 * 获取Servlet对象
		 */
		@Override
		protected synchronized Servlet getServlet()
				throws LanbezaCompileException, LanbezaNotFoundException,
				LanbezaInstantiationException, ServletException {

			boolean needCompile = false;
			if (this.instance != null) {
				// With a live instance, only a template modified after the last load causes a
				// rebuild.
				if (!(needCompile = this.jcpFile.lastModified() > this.update)) {
					return this.instance;
				}
			}

			// On first use Files.isUpdated on the template and class file decides whether to
			// compile; otherwise the existing class file is loaded as it is.
			if (!needCompile)
				needCompile = Files.isUpdated(this.jcpFile, this.classFile);

			if (needCompile) {
				try {
					// A new compiler per build starts with no state from other files; a non-null
					// status from javac holds the error output.
					new LanbezaCompiler().compileServlet(this.jcpFile,
							this.javaFile, this.className, LanbezaContext.this.packageName);
					String[] status;
					if ((status = LanbezaContext.this.javac.compile(this.javaFile
							.toString())) != null)
						throw getCompileException(status, this.uri); // 编译错误
				} catch (IOException e) {
					throw new LanbezaInstantiationException("文件初始化错误", e);
				}
			}

			if (this.instance != null) {
				try {
					// The old servlet is destroyed before the new class is loaded; its failure is
					// only logged so the reload continues.
					this.instance.destroy();
				} catch (Throwable e) {
					log.log(Level.WARNING, "页面" + this.uri + "在析构时发生错误", e);
				}
			}

			try {
				// A fresh loader per load lets the same class name be defined again, since one
				// ClassLoader can define a given name only once.
				final JcpLoader loader = new JcpLoader(this.getClass()
						.getClassLoader());
				this.instance = (Servlet) loader.defineClass(
						 new StringBuilder(packageName).append(".").append(
									this.className).toString(), Files.readByte(this.classFile))
						.newInstance();

				this.instance.init(LanbezaContext.this.servletConfig);
			} catch (KingleException e) {
				throw new LanbezaInstantiationException("初始化错误", e);
			} catch (InstantiationException e) {
				throw new LanbezaInstantiationException("初始化错误", e);
			} catch (IllegalAccessException e) {
				throw new LanbezaInstantiationException("初始化错误", e);
			}

			this.update = System.currentTimeMillis();
			return this.instance;
		}

		/**
		 * 获取编译错误
		 */
		private LanbezaCompileException getCompileException(
				final String[] status, final String jcpFile) {
			// Every javac line is printed; lines starting with javaDir are rewritten in place to
			// name the template URI with line and column.
			final int len = status.length;
			String line;
			int start;
			int col;
			int j;
			for (int i = 0; i < len; i++) {
				line = status[i];
				System.out.println(line);
				if (!line.startsWith(LanbezaContext.this.javaDir)) {
					continue;
				}
				if ((start = line.indexOf(".java:")) != 0) {
					col = 10;
					// javac prints the source line and then a caret line; the caret is looked for
					// two to four lines after the message, and col stays 10 if none is found.
					for (j = i + 2; j < i + 5; j++) {
						if ((j < len) && (status[j].trim().length() == 1)) {
							// The caret index is converted back from tab-expanded columns, the
							// source line's tabs become single spaces and the caret line is
							// rebuilt ending in ^ at that column.
							col = getLength(status[j].length() - 1,
									status[j - 1]);
							status[j - 1] = status[j - 1].replaceAll("\t", " ");
							status[j] = new StringBuilder(status[j].substring(
									0, col)).append('^').toString();
							break;
						}
					}
					int end = line.indexOf(":", start + 6);
					// The Java location is rewritten as lanbeza::uri?line.col.
					status[i] = new StringBuilder("lanbeza::").append(jcpFile)
							.append("?").append(
									line.substring(start + 6, end)).append(".")
							.append(col).append(line.substring(end)).toString();
				}
			}
			return new LanbezaCompileException(this.uri, jcpFile, status);
		}

		/**
		 * 获取错误长度
		 */
		private int getLength(int len, final String str) {
			// Each tab among the first len characters removes 7, turning a tab counted as 8
			// columns back into one character; e.g. a caret at index 12 after one leading tab
			// gives 5.
			for (int i = 0; i < len; i++) {
				if ((str.charAt(i) == '\t') && len > 7)
					len -= 7;
			}
			return len;
		}
	}

	/**
	 * 类加载器.
	 */
	private static class JcpLoader extends ClassLoader {
		private final ClassLoader parent;

		/**
		 * 构造函数.
		 */
		public JcpLoader(ClassLoader parent) {
			super(parent);
			this.parent = parent;
		}

		/**
		 * 加载类
		 */
		@Override
		public Class loadClass(String name) throws ClassNotFoundException {
			return loadClass(name, false);
		}

		/**
		 * 加载类
		 */
		@Override
		public Class loadClass(String name, boolean resolve)
				throws ClassNotFoundException {
			Class cls = null;
			// Names in package lanbeza already defined by this loader are returned from it; all
			// other names, including undefined lanbeza classes, go to the parent.
			if (name.startsWith("lanbeza.")) {
				cls = findLoadedClass(name);
				if (cls != null) {
					if (resolve) {
						resolveClass(cls);
					}
					return cls;
				}
			}
			cls = this.parent.loadClass(name);
			if (resolve)
				resolveClass(cls);

			return cls;
		}

		/**
		 * 定义类
		 */
		public Class defineClass(String name, byte[] cdata) {
			// Exposes the protected defineClass so a manager can define a class from the bytes of
			// its class file.
			return super.defineClass(name, cdata, 0, cdata.length);
		}
	}
}
