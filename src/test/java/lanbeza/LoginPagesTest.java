package lanbeza;

import static org.junit.Assert.assertEquals;

import com.evdedex.WebAppTestSupport;
import java.net.HttpURLConnection;
import org.junit.Test;

public class LoginPagesTest {

	@Test
	public void timeoutCheckerRefusesOnlyCallersWithoutSession() throws Exception {
		HttpURLConnection con = WebAppTestSupport.open("/login/PlatformTimeoutChecker.jcp", null);
		WebAppTestSupport.body(con);
		assertEquals(401, con.getResponseCode());
		con = WebAppTestSupport.open("/login/PlatformTimeoutChecker.jcp", PageSupport.cookie());
		WebAppTestSupport.body(con);
		assertEquals(200, con.getResponseCode());
	}
}
