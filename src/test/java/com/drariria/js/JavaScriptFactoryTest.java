/*
 * Checks that JavaScriptFactory, asked for a library the caller's set already names, still reads
 * and keeps the whole script, so that a plain lookup afterwards returns its content.
 */
package com.drariria.js;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import lanbeza.JsvmPagesTest;
import org.junit.Test;

public class JavaScriptFactoryTest {

	/** A library first asked for with a set that already holds it is read in full for the next caller. */
	@Test
	public void libraryInTheCallersSetIsReadForTheNextCaller() throws Exception {
		WebAppTestSupport.startPlatform();
		String lib = (String) KingleSystem.getProperty("js_lib");
		assumeNotNull(lib);
		String name = "uitest" + System.nanoTime();
		File src = JsvmPagesTest.library(lib, name);
		try {
			HashSet<String> loaded = new HashSet<String>();
			loaded.add("uitest." + name);
			// This first request comes with a set that already holds the library.
			JavaScriptFactory.getInstance().getJavaScript("uitest." + name, loaded, new Hashtable<String, StringBuffer>());
			String content = JavaScriptFactory.getInstance().getJavaScript("uitest." + name).getContent().toString();
			assertTrue(content, content.contains("function twice(value){return value*2"));
		} finally {
			src.delete();
			new File(lib, "uitest/" + name + ".js").delete();
		}
	}
}
