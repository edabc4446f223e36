/*
 * Checks the login pages. The timeout checker answers 401 without a session cookie and 200 with
 * the seed user's cookie. The mobile index redirects to mlogin.html, which loads login.js, and the
 * logo URL from getSysConf answers with image bytes.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.WebAppTestSupport;
import java.net.HttpURLConnection;
import org.json.JSONObject;
import org.junit.Test;

public class LoginPagesTest {

	@Test
	public void timeoutCheckerRefusesOnlyCallersWithoutSession() throws Exception {
		HttpURLConnection con = WebAppTestSupport.open("/login/PlatformTimeoutChecker.jcp", null);
		WebAppTestSupport.body(con);
		// With no cookie passed, the checker must refuse.
		assertEquals(401, con.getResponseCode());
		con = WebAppTestSupport.open("/login/PlatformTimeoutChecker.jcp", PageSupport.cookie());
		WebAppTestSupport.body(con);
		assertEquals(200, con.getResponseCode());
	}

	/** A mobile request leads to mlogin.html, which signs in with the shared script; the configured logo loads. */
	@Test
	public void mobileRequestLeadsToTheMobileLoginAndItsLogo() throws Exception {
		String index = PageSupport.page("/login/index.jcp?isMobile=true");
		assertTrue(index, index.contains("self.location.replace(\"mlogin.html\")"));
		String mlogin = PageSupport.page("/login/mlogin.html");
		assertTrue(mlogin, mlogin.contains("<script src=\"login.js\"></script>"));
		String logo = new JSONObject(PageSupport.page("/login/getSysConf.jcp")).getString("logo");
		// The logo value is used directly as the request path.
		HttpURLConnection con = WebAppTestSupport.open(logo, null);
		assertEquals(200, con.getResponseCode());
		// read() returns the first byte as 0 to 255, so 0xFF compares as 255, not -1.
		assertEquals(0xFF, con.getInputStream().read());
	}
}
