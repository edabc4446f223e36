package lanbeza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class JsvmPagesTest {

	/** Runs once the config names the script library folder (init-param js_lib). */
	@Test
	public void scriptLibraryIsCompiledAndServedAsXml() throws Exception {
		WebAppTestSupport.base();
		String lib = (String) KingleSystem.getProperty("js_lib");
		assumeNotNull(lib);
		String name = "uitest" + System.nanoTime();
		// The class uitest.<name> is looked up as uitest/<name>.jss under js_lib. The nanoTime
		// suffix keeps each run's name new.
		File src = new File(lib, "uitest/" + name + ".jss");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), "function twice ( value ) {\n  return value * 2 ;\n}\n".getBytes("UTF-8"));
		try {
			String body = PageSupport.page("/jsvm/JavaScript.jcp?uitest." + name);
			assertTrue(body, body.contains("<class name=\"uitest." + name + "\"><![CDATA["));
			// The served source is expected with its spaces and line breaks stripped.
			assertTrue(body, body.contains("function twice(value){return value*2"));
		} finally {
			src.delete();
			// The compiled .js written next to the source is removed as well.
			new File(lib, "uitest/" + name + ".js").delete();
		}
	}

	/** A library with no source is reported as an error, not served as an empty class. */
	@Test
	public void missingScriptLibraryIsAnError() throws Exception {
		WebAppTestSupport.base();
		assumeNotNull(KingleSystem.getProperty("js_lib"));
		// A fresh name means no source exists for it.
		String name = "uitest.none" + System.nanoTime();
		String body = PageSupport.page("/jsvm/JavaScript.jcp?" + name);
		assertFalse(body, body.contains("<class name=\"" + name + "\">"));
	}
}
