package lanbeza;

import com.evdedex.WebAppTestSupport;
import java.net.HttpURLConnection;
import org.junit.Test;

public class ProbeTest {
	@Test
	public void probe() throws Exception {
		String[] paths = System.getProperty("probe", "/home/system/getmenu.jcp").split(",");
		for (String p : paths) {
			HttpURLConnection con = WebAppTestSupport.open(p, PageSupport.cookie());
			String b = WebAppTestSupport.body(con);
			System.out.println("PROBE " + p + " -> " + con.getResponseCode() + " " + (b.length() > 700 ? b.substring(0, 700) : b));
		}
	}
}
