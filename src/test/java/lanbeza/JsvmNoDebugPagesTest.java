/*
 * Checks that the script library page still serves a library when the config has no js_debug
 * init-param. Before any test runs, a copy of the shipped config with that element removed is
 * written under target and named in the yacus_config system property. The test then calls
 * WebAppTestSupport.base() and writes a source through JsvmPagesTest.library. In finally it
 * deletes that source and the compiled .js beside it.
 */
package lanbeza;

import static org.junit.Assert.assertTrue;

import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.BeforeClass;
import org.junit.Test;

/** The script library page on the shipped config without js_debug, which then uses the compiled files. */
public class JsvmNoDebugPagesTest {

	@BeforeClass
	public static void start() throws Exception {
		// Only this exact element text is removed; the rest of the config is copied as is.
		String config = Files.readString(Paths.get("src/main/webapp/WEB-INF/kingle.xml"))
				.replace("<init-param name=\"js_debug\" value=\"1\"/>", "");
		Path file = Paths.get("target/kingle-nodebug.xml");
		Files.writeString(file, config);
		System.setProperty("yacus_config", file.toAbsolutePath().toString());
	}

	@Test
	public void scriptLibraryIsServedWithoutJsDebug() throws Exception {
		WebAppTestSupport.base();
		String lib = (String) KingleSystem.getProperty("js_lib");
		// The nanoTime suffix gives each run a library name no earlier run left behind.
		String name = "uitest" + System.nanoTime();
		File src = JsvmPagesTest.library(lib, name);
		try {
			String body = PageSupport.page("/jsvm/JavaScript.jcp?uitest." + name);
			assertTrue(body, body.contains("<class name=\"uitest." + name + "\"><![CDATA["));
		} finally {
			src.delete();
			// The compiled .js sits beside the .jss source and is removed too.
			new File(lib, "uitest/" + name + ".js").delete();
		}
	}
}
