/*
 * Runtime exception holding a numeric type, a message, optional format arguments and a suggested
 * solution, whose texts are translated through I18n and filled in with MessageFormat when read.
 * parse turns any throwable into an Err, recognising a few Oracle codes in SQLException messages
 * and unwrapping KingleException causes. toJSON builds a report for a user type: when that type's
 * value is greater than the error type, the reader gets only a generic digest, the error number
 * and the time.
 */
package com.drariria;

import com.drariria.i18n.I18n;
import com.drariria.i18n.Translator;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.usertype.UserType;
import com.torletor.api.core.model.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Err extends RuntimeException {
	String message = null;
	String solution = null;
	int type = 0;
	String[] args;
	/**
	 * Type levels compared with UserType.getValue() in toJSON; a viewer sees full text only when
	 * its value is not above the error's type.
	 */
	public static int CODE_ERROR = 5;
	public static int DEFINED_ERROR = 10;
	public static int OPERATION_ERROR = 100;
	private static final long serialVersionUID = -1L;

	public Err(int type, String message, String[] args, Throwable cause, String solution) {
		super(cause);
		this.type = type;
		this.message = message;
		this.solution = solution;
		this.args = args;
	}

	public Err(int type, String message, Throwable cause) {
		this(type, message, null, cause, null);
	}

	public Err(int type, String message) {
		this(type, message, null, null, null);
	}

	public Err(int type, Throwable cause) {
		this(type, null, null, cause, null);
	}

	public Err(int type, String message, String[] args) {
		this(type, message, args, null, null);
	}

	public Err(int type, String message, String[] args, String solution) {
		this(type, message, args, null, solution);
	}

	public Err(int type, String message, String solution) {
		this(type, message, null, null, solution);
	}

	/**
	 * Picks the first of message, cause message or solution; a cause with a null message gives -1
	 * even when a solution is set.
	 */
	public int getErrorNumber() {
		if (message != null)
			return codec(message);
		if (getCause() != null)
			return codec(getCause().getMessage());
		return codec(solution);
	}

	/**
	 * Index-weighted sum of char codes, so the first char counts zero: "AB" gives 0*65 + 1*66 =
	 * 66, and empty or one-char text gives 0.
	 */
	private int codec(String msg) {
		if (msg == null)
			return -1;
		char[] cs = msg.toCharArray();
		int num = 0;
		for (int i = 0; i < cs.length; i++)
			num += i * cs[i];
		return num;
	}

	/**
	 * An existing Err comes back unchanged; SQLExceptions with no matching Oracle code, and other
	 * throwables, are wrapped as CODE_ERROR.
	 */
	public static Err parse(Throwable cause) {
		if (cause instanceof Err) {
			return (Err) cause;
		}
		if (cause instanceof java.sql.SQLException) {
			Err esql = parseSQLException((java.sql.SQLException) cause);
			if (esql != null) {
				return esql;
			}
		} else if (cause instanceof KingleException) {
			// With no cause only the message is kept; a non-SQL cause falls through and the
			// KingleException itself is wrapped.
			Throwable root = cause.getCause();
			if (root == null) {
				return new Err(CODE_ERROR, cause.getMessage());
			}
			if (root instanceof java.sql.SQLException) {
				Err e = parse(root);
				String message = e.message;
				e.message = message + " SQL:" + cause.getMessage();
				return e;
			}
		} else if (cause instanceof org.json.JSONException) {
			return new Err(CODE_ERROR, cause);
		}
		return new Err(CODE_ERROR, cause);
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSolution() {
		String des = trans(this.solution);
		// Arguments are applied only when the translated text has a brace, e.g. "row {0}" with
		// args ["3"] becomes "row 3".
		if ((this.args != null) && (des.indexOf('{') != -1)) {
			des = MessageFormat.format(des, (Object[]) this.args);
		}
		return des;
	}

	public String getLocalizedMessage() {
		String des = trans(this.message);
		if ((this.args != null) && (des.indexOf('{') != -1)) {
			des = MessageFormat.format(des, (Object[]) this.args);
		}
		return des;
	}

	public String getMessage() {
		return getLocalizedMessage();
	}

	/**
	 * Uses the translator of the first stack frame whose class is not this exception's class, so
	 * an Err built inside parse is translated for the code that called parse.
	 */
	private String trans(String toBeTranslate) {
		if (I18n.isServiceStarted()) {
			String cn = getClass().getName();
			StackTraceElement[] st = getStackTrace();
			for (int i = 0; i < st.length; i++) {
				if (!st[i].getClassName().equals(cn)) {
					cn = st[i].getClassName();
					break;
				}

			}

			try {
				Translator t = I18n.getLocal().getTranslator(Class.forName(cn));
				return t.trans(toBeTranslate);
			} catch (ClassNotFoundException e) {
				// When that class cannot be loaded, the text is returned untranslated.
				return toBeTranslate;
			}

		}
		return toBeTranslate;
	}

	/**
	 * Generic labels by type, translated with this class's own translator rather than the
	 * caller's.
	 */
	private String getErrorDigest() {
		Translator t = I18n.getLocal().getTranslator(getClass());
		if (this.type == CODE_ERROR) {
			return t.trans("系统错误");
		}
		if (this.type == DEFINED_ERROR) {
			return t.trans("系统定制错误");
		}
		return t.trans("错误");
	}

	public static Err parseSQLException(java.sql.SQLException e) {
		// Only the first ORA- number counts, e.g. "ORA-00942: ..." gives 942; without one the
		// result is null.
		String message = e.getMessage();
		if (message != null && message.indexOf("ORA-") != -1) {
			Pattern p = Pattern.compile("ORA\\-(\\d+)");
			Matcher m = p.matcher(message);
			if (m.find()) {
				return parseOracleException(Integer.parseInt(m.group(1)), e);
			}

		}

		return null;
	}

	private static Err parseOracleException(int errorNumber, java.sql.SQLException esql) {
		Err e = null;

		// Only codes 1 and 942 produce an Err; other codes return null so parse wraps generically.
		switch (errorNumber) {
		case 1:
			e = new Err(CODE_ERROR, esql);
			break;
		case 942:
			e = new Err(CODE_ERROR, esql);
		}

		return e;
	}

	protected String getStackTrace(Throwable e) {
		// Closing the writer flushes it before the bytes are read back with the default charset.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PrintWriter p = new PrintWriter(stream);
		e.printStackTrace(p);
		p.close();
		return stream.toString();
	}

	public String toJSON() {
		return toJSON(UserType.parse(5));
	}

	public String toJSON(String userId) {
		User u = User.getUser(userId);
		// An unknown user id falls back to UserType.parse(100).
		return toJSON((u == null) ? UserType.parse(100) : u.getUserType());
	}

	public String toJSON(UserType userType) {
		// Returned as is if a JSONException stops the build.
		String report = "{}";
		JSONObject json = new JSONObject();
		try {
			json.put("success", false);
			json.put("errorNumber", getErrorNumber());
			json.put("errorType", this.type);
			// A viewer value above the error type hides message and solution, e.g. value 10
			// against a type-5 error gets only the digest.
			if (userType.getValue() > this.type)
				json.put("message", getErrorDigest());
			else {
				// With no message of its own the digest is used even for viewers allowed full
				// detail.
				json.put("message", (this.message == null) ? getErrorDigest() : getLocalizedMessage());
				if (this.solution != null) {
					json.put("solution", getSolution());
				}
			}
			// The detail block holds raw message, solution, args and stack traces; callers who see
			// only the digest get just the error number and time.
			JSONObject detail = new JSONObject();
			detail.put("errorNumber", getErrorNumber());

			if (this.message != null) {
				detail.put("message", this.message);
			}
			if (this.solution != null) {
				detail.put("solution", this.solution);
			}
			if (this.args != null) {
				for (int i = 0; i < this.args.length; i++) {
					detail.put("args" + i, this.args[i]);
				}

			}

			if (getCause() != null) {
				detail.put("causeMessage", getCause().getMessage());
				detail.put("causeStackTrace", getStackTrace(getCause()));
			}

			detail.put("stackTrace", getStackTrace(this));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			detail.put("time", sdf.format(new Date()));
			// The detail built above is discarded for those viewers, leaving only the error number
			// and a fresh time.
			if (userType.getValue() > this.type) {
				detail = new JSONObject();
				detail.put("errorNumber", getErrorNumber());
				detail.put("time", sdf.format(new Date()));
			}
			json.put("report", detail);
			report = json.toString();
		} catch (JSONException e) {
		}

		return report;
	}

	public String toXML() {
		return toXML(UserType.parse(5));
	}

	public String toXML(String userId) {
		User u = User.getUser(userId);
		return toXML((u == null) ? UserType.parse(100) : u.getUserType());
	}

	public String toXML(UserType userType) {
		// Every toXML overload ends here and returns null.
		return null;
	}
}
