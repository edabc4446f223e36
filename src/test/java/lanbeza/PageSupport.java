package lanbeza;

import static org.junit.Assert.assertEquals;

import com.drariria.util.Password;
import com.evdedex.WebAppTestSupport;
import java.net.HttpURLConnection;

/** Reads lanbeza pages through the web application as the seed user of schema-core.sql. */
final class PageSupport {
	private static String cookie;

	static synchronized String cookie() throws Exception {
		if (cookie == null) {
			cookie = cookie("demo", "demo");
		}
		return cookie;
	}

	/** Signs a user in through the web application; returns the session cookie. */
	static String cookie(String user, String password) throws Exception {
		HttpURLConnection con = WebAppTestSupport.login(user, Password.createPassword(password));
		return "KSESSIONID=" + WebAppTestSupport.body(con).trim();
	}

	/** The body of a page read with the seed user's session; the page must answer 200. */
	static String page(String path) throws Exception {
		HttpURLConnection con = WebAppTestSupport.open(path, cookie());
		String body = WebAppTestSupport.body(con);
		assertEquals(body, 200, con.getResponseCode());
		return body;
	}

	/** The body of a form POST with the seed user's session; the page must answer 200. */
	static String post(String path, String form) throws Exception {
		return post(cookie(), path, form);
	}

	/** The body of a form POST with this session cookie; the page must answer 200. */
	static String post(String cookie, String path, String form) throws Exception {
		HttpURLConnection con = WebAppTestSupport.open(path, cookie);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		con.getOutputStream().write(form.getBytes("UTF-8"));
		String body = WebAppTestSupport.body(con);
		assertEquals(body, 200, con.getResponseCode());
		return body;
	}

	/** Runs statements on the kingle database (the rows a test needs). */
	static void sql(String... statements) throws Exception {
		try (java.sql.Connection con = java.sql.DriverManager.getConnection(
				"jdbc:postgresql://127.0.0.1:5432/kingle", "postgres", "");
				java.sql.Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	private PageSupport() {
	}
}
