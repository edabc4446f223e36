package com.evdedex.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.WebAppTestSupport;

import java.net.HttpURLConnection;

import org.junit.Test;

/** web.xml puts the filter in front of the static views: an Expires header an hour ahead, its Cache-Control, no gzip. */
public class StaticCacheFilterTest {

	@Test
	public void staticViewIsAnsweredWithCacheHeaders() throws Exception {
		HttpURLConnection con = WebAppTestSupport.open("/login/login.html", null);
		// gzip is offered, so the missing Content-Encoding shows the filter does not compress even
		// when the client allows it.
		con.setRequestProperty("Accept-Encoding", "gzip");
		assertEquals(200, con.getResponseCode());
		// 3,500,000 ms is 100 s short of an hour, which leaves slack for the clock and the run
		// time.
		assertTrue(con.getExpiration() > System.currentTimeMillis() + 3500000L);
		assertEquals("private, max-age=3600", con.getHeaderField("Cache-Control"));
		assertNull(con.getHeaderField("Content-Encoding"));
	}
}
