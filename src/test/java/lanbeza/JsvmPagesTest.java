/*
 * Tests /jsvm/JavaScript.jcp, which answers the libraries named in its query string as XML class
 * elements holding compacted script. The tests bring the application up, read js_lib and skip
 * through assumeNotNull when it is unset. Tests that write sources use nanoTime names and delete
 * the sources and compiled .js files in finally. library is also used by JsvmNoDebugPagesTest.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import org.junit.Test;

public class JsvmPagesTest {

	/** Runs once the config names the script library folder (init-param js_lib). */
	@Test
	public void scriptLibraryIsCompiledAndServedAsXml() throws Exception {
		// The application is brought up first so that js_lib is read from its config.
		WebAppTestSupport.base();
		String lib = (String) KingleSystem.getProperty("js_lib");
		assumeNotNull(lib);
		String name = "uitest" + System.nanoTime();
		File src = library(lib, name);
		try {
			// The query string is the dotted library name: folder uitest, then file name.
			String body = PageSupport.page("/jsvm/JavaScript.jcp?uitest." + name);
			assertTrue(body, body.contains("<class name=\"uitest." + name + "\"><![CDATA["));
			// The source was written with spaces around every token, so "function
			// twice(value){return value*2" only appears if the page compacted it.
			assertTrue(body, body.contains("function twice(value){return value*2"));
		} finally {
			src.delete();
			new File(lib, "uitest/" + name + ".js").delete();
		}
	}

	/** Writes uitest.<name>, a library of one function, into the script library folder lib; returns its source. */
	public static File library(String lib, String name) throws IOException {
		// Library uitest.<name> maps to the folder uitest and the file <name>.jss under lib.
		File src = new File(lib, "uitest/" + name + ".jss");
		// Creates the uitest folder on first use; later calls find it already present.
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), "function twice ( value ) {\n  return value * 2 ;\n}\n".getBytes("UTF-8"));
		return src;
	}

	/** A library with no source is reported as an error, not served as an empty class. */
	@Test
	public void missingScriptLibraryIsAnError() throws Exception {
		WebAppTestSupport.base();
		assumeNotNull(KingleSystem.getProperty("js_lib"));
		// Names a library under uitest whose source file is never written.
		String name = "uitest.none" + System.nanoTime();
		String body = PageSupport.page("/jsvm/JavaScript.jcp?" + name);
		// PageSupport.page still requires a 200 answer, so the error must show in the body, not in
		// the status.
		assertFalse(body, body.contains("<class name=\"" + name + "\">"));
	}

	/** Libraries asked together answer 304 only when none of them changed since the client's copy. */
	@Test
	public void changedLibraryIsServedThoughAnEarlierOneIsUnchanged() throws Exception {
		WebAppTestSupport.base();
		String lib = (String) KingleSystem.getProperty("js_lib");
		assumeNotNull(lib);
		// A fresh folder under lib holds Old.jss and New.jss, which are asked for together as
		// dir.Old,dir.New.
		String dir = "uitest" + System.nanoTime();
		File folder = new File(lib, dir);
		folder.mkdirs();
		try {
			for (String name : new String[] { "Old", "New" })
				Files.write(new File(folder, name + ".jss").toPath(), ("function " + name + " ( ) { }\n").getBytes("UTF-8"));
			String path = "/jsvm/JavaScript.jcp?" + dir + ".Old," + dir + ".New";
			// The first request compiles both sources, so Old.js and New.js exist before their
			// times are set.
			PageSupport.page(path);
			// cached stands for the time of the client's copy and day is one day in milliseconds.
			long cached = 1700000000000L, day = 86400000L;
			// Both sources are older than both outputs, so nothing is recompiled. Old.js predates
			// cached by a day and New.js postdates it by a day, so only New changed since the
			// client's copy.
			new File(folder, "Old.jss").setLastModified(cached - 2 * day);
			new File(folder, "New.jss").setLastModified(cached - 2 * day);
			new File(folder, "Old.js").setLastModified(cached - day);
			new File(folder, "New.js").setLastModified(cached + day);
			HttpURLConnection con = WebAppTestSupport.open(path, PageSupport.cookie());
			// An unchanged earlier library must not produce 304 when a later one in the same
			// request has changed.
			con.setIfModifiedSince(cached);
			String body = WebAppTestSupport.body(con);
			assertEquals(body, 200, con.getResponseCode());
			assertTrue(body, body.contains("<class name=\"" + dir + ".New\"><![CDATA["));
		} finally {
			// listFiles returns the .jss sources and their compiled .js files.
			for (File f : folder.listFiles())
				f.delete();
			folder.delete();
		}
	}
}
