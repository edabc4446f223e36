/*
 * Per-request helper around a request and response: it reads parameters as strings, numbers or
 * maps, wraps the session lazily, opens database connections, collects validation messages, and
 * writes output through a text writer or a binary stream, with getWriter and getOutputStream each
 * refusing once the other is in use. For a session user with the I18n service running, the
 * constructor sets the thread's locale and loads a dictionary named after the servlet's directory,
 * which trans then uses.
 */
package com.drariria;

import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.i18n.Translator;
import com.drariria.util.Factory;
import com.drariria.util.Numbers;
import com.evdedex.EasyConnection;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.core.DynamicConnectionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletOutputStream;

public class Lanbeza {
	protected final KingleServletRequest req;
	protected final KingleServletResponse res;
	/**
	 * Set by getWriter or setWriter; once non-null, getOutputStream refuses.
	 */
	private PrintWriter pw;
	/**
	 * Stays null until the first setError, which is what checkError tests.
	 */
	private ArrayList<String> errMsg;
	private boolean isStream = false;
	private HttpSession session = null;
	/**
	 * Echo translator unless the constructor finds a session user.
	 */
	private Translator t;

	public Lanbeza(KingleServletRequest req, KingleServletResponse res) {
		this.req = req;
		this.res = res;
		t = I18n.getEchoTranslator();
		if (I18n.isServiceStarted()) {
			// Only sessions with a user_id get a locale; this call also creates the cached session
			// wrapper.
			if (!getSession().uid.equals("-1")) {
				Local local = I18n.getLocal(this);
				I18n.setThreadLocal(local);
				t = local.getTranslator();
				String path = req.getServletPath();
				int pos = path.lastIndexOf('/');
				// Directory of the servlet path with dots: "/a/b/page" has pos 4 and gives
				// "jcp:a.b", while "/page" gives "jcp:".
				String url = (pos > 1) ? "jcp:" + path.substring(1, pos).replace('/', '.') : "jcp:";
				// Skipped when the translator already holds that dictionary.
				if (!t.hasDictionary(url))
					t.loadDictionary(null, url);
			}
		}
	}

	public final void setXML() {
		this.res.setXML();
	}

	public final boolean isXML() {
		return this.req.isXML();
	}

	public final void setHeader(String name, String value) {
		this.res.setHeader(name, value);
	}

	/**
	 * Reads the whole body with the platform default charset; on an IOException the stack trace is
	 * printed and the text read so far is returned.
	 */
	public final String getBody() {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			InputStream inputStream = this.req.getInputStream();
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Replaces any writer already in use and makes getOutputStream refuse afterwards.
	 */
	public final void setWriter(Writer w) throws java.io.IOException {
		this.pw = new PrintWriter(w);
	}

	public final PrintWriter getWriter() throws java.io.IOException {
		// Text output is refused once getOutputStream has been called.
		if (this.isStream) {
			throw new java.io.IOException("改文件类型已经设置成二进制类型,所以不能再次输出信息.");
		}
		if (this.pw == null)
			this.pw = this.res.getWriter();
		return this.pw;
	}

	public final ServletOutputStream getOutputStream() throws java.io.IOException {
		// Binary output is refused once a writer exists; setting isStream then makes getWriter
		// refuse.
		if (this.pw != null) {
			throw new java.io.IOException("已经写入信息,不能再次写入二进制流.");
		}
		this.isStream = true;
		return this.res.getOutputStream();
	}

	public final boolean isStream() {
		return this.isStream;
	}

	public final String getStr(String name) {
		String v = getString(name);
		return (v == null) ? "" : v;
	}

	public final String getString(String name, String defaultValue) {
		String v = getString(name);
		return (v == null) ? defaultValue : v;
	}

	public final int getInt(String name, int def) {
		return Numbers.toInt(getString(name), def);
	}

	/**
	 * A missing or non-numeric value records msg through setError and returns Integer.MIN_VALUE,
	 * so callers should test checkError rather than the number.
	 */
	public final int getInt(String name, String msg) {
		String ret = getString(name);
		try {
			return Integer.parseInt(ret);
		} catch (Exception e) {
			setError(msg);
			return Integer.MIN_VALUE;
		}

	}

	public final long getLong(String name, long def) {
		return Numbers.toLong(getString(name), def);
	}

	/**
	 * Same contract as the int form, returning -999999 on failure.
	 */
	public final long getLong(String name, String msg) {
		String ret = getString(name);
		try {
			return Long.parseLong(ret);
		} catch (Exception e) {
			setError(msg);
			return -999999L;
		}

	}

	/**
	 * Shares the cached wrapper with getSession().
	 */
	public final HttpSession getSession(String sessionId) {
		if (this.session == null)
			this.session = new HttpSession(this.req.getSession());
		return this.session;
	}

	public final HttpSession getSession() {
		// Built once from the request's session, so uid reflects user_id at the first call only.
		if (this.session == null)
			this.session = new HttpSession(this.req.getSession());
		return this.session;
	}

	/**
	 * Only reads: true when the session has no user_id, i.e. uid is "-1".
	 */
	public final boolean setSession() {
		return getSession().uid.equals("-1");
	}

	/**
	 * Create Data Source
	 *
	 * @param name
	 *            Data Source name
	 * @param url
	 *            Data Source url
	 * @param user
	 *            Data Source user
	 * @param passwd
	 *            Data Source passwd
	 * @param maped
	 */
	public void createDataSource(String name, String url, String user, String passwd, String maped) {
		// The source is registered under this session's uid; any failure is rethrown as
		// KingleException naming it.
		try {
			DynamicConnectionManager dcm = DynamicConnectionManager.getInstance();
			dcm.createDataSource(getSession().uid, name, url, user, passwd, maped);
		} catch (Exception e) {
			throw new KingleException("创建动态数据库连接错误 " + name, e);
		}
	}

	public final Connection getConnection(String name) {
		try {
			DynamicConnectionManager dcm = DynamicConnectionManager.getInstance();
			// A dynamic source registered for this uid takes precedence over the request's own
			// named connection.
			EasyConnection con = dcm.getConnection(getSession().uid, name);

			return new Connection((con == null) ? this.req.getConnection(name) : con);
		} catch (SQLException e) {
			throw new KingleException("获取数据库连接错误 " + name, e);
		}
	}

	public final KingleServletRequest getRequest() {
		return this.req;
	}

	public final KingleServletResponse getResponse() {
		return this.res;
	}

	public final void setError(String msg) {
		if (this.errMsg == null)
			this.errMsg = new ArrayList<>(3);
		this.errMsg.add(msg);
	}

	/**
	 * True once any setError call has happened.
	 */
	public final boolean checkError() {
		if (this.errMsg != null)
			return true;
		return false;
	}

	/**
	 * Call only after checkError is true; before the first setError errMsg is null.
	 */
	public final String[] getError() {
		String[] arr = new String[this.errMsg.size()];
		this.errMsg.toArray(arr);
		return arr;
	}

	public String[] getArray(String name) {
		return this.req.getParameterValues(name);
	}

	/**
	 * LanbezaFile overrides this, so getStr, getInt and getLong there also see uploaded fields.
	 */
	public String getString(String name) {
		return this.req.getParameter(name);
	}

	/**
	 * Keeps names starting with the prefix and strips it: with "q_", "q_name=x" maps name to x; a
	 * null prefix keeps every name. Values come from req.getParameter, so one per name and no
	 * upload fields.
	 */
	public Map<String, String> getParamMap(String starts) {
		Map map = Factory.newHashMap();
		Enumeration e = this.req.getParameterNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			if ((starts != null) && (!key.startsWith(starts))) {
				continue;
			}
			map.put(key.substring(starts == null ? 0 : starts.length()), this.req.getParameter(key));
		}
		return map;
	}

	public Map<String, String> getParamMap() {
		return getParamMap(null);
	}

	public final void print(boolean value) {
		// If the binary stream is in use the IOException is swallowed, pw stays null and the print
		// below throws NullPointerException.
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(char value) {
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(char[] value) {
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(double value) {
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(float value) {
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(int value) {
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(long value) {
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(Object value) {
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final void print(String value) {
		// Null strings print nothing, unlike print(Object), where PrintWriter writes "null".
		if (value == null)
			return;
		if (this.pw == null) {
			try {
				getWriter();
			} catch (IOException ex) {
			}
		}

		this.pw.print(value);
	}

	public final String trans(String s) {
		// Null passes through; other text uses the translator chosen in the constructor.
		if (s == null)
			return null;
		return this.t.trans(s);
	}
}
