/*
 * Each test writes a .jcp page into a fresh temporary web root, runs one of the two compiler mains
 * with a class folder, the root and a root or single file, and then either loads the class it
 * produced or scans its bytes for the page text.
 */
package com.evdedex.lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each .jcp compiler main (this package's and com.drariria.core.lanbeza's) turns a page into a class that loads. */
public class LanbezaCompilerTest {

	/**
	 * TemporaryFolder gives each test new folders and deletes them afterwards, so the reused names
	 * "web" and "classes" never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The page body mixes template text in <? ?> with a Java statement that follows it on the same
	 * line.
	 */
	private static final String BODY = "\tpublic void doGet(com.drariria.Lanbeza lanbeza) {\n\t\t<?Hello ?>lanbeza.getString(\"name\");\n\t}\n}\n";

	private void assertPageClass(File classes, String name) throws Exception {
		// The test's own loader is the parent, so KingleServlet resolves to the same Class object
		// the assertion compares against; try-with-resources closes the loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
			assertEquals(com.drariria.KingleServlet.class, loader.loadClass("lanbeza." + name).getSuperclass());
		}
	}

	@Test
	public void mainCompilesAPageIntoAClassThatLoads() throws Exception {
		File root = tmp.newFolder("web"), classes = tmp.newFolder("classes");
		// The page sits in the subfolder shop, and the class name checked below joins the folder
		// and the file name with an underscore: shop_hello.
		new File(root, "shop").mkdir();
		Files.writeString(new File(root, "shop/hello.jcp").toPath(), "import java.util.*;\n@class{\n" + BODY);
		LanbezaCompiler.main(new String[] { classes.getPath(), root.getPath(), root.getPath() });
		assertPageClass(classes, "shop_hello");
	}

	@Test
	public void mainReadsAPageInTheGivenCharset() throws Exception {
		File root = tmp.newFolder("web"), classes = tmp.newFolder("classes");
		Files.write(new File(root, "gbk.jcp").toPath(), ("import java.util.*;\n@class{\n" + BODY.replace("Hello", "\u4f60\u597d"))
				.getBytes("GBK"));
		// The fourth argument is empty and the fifth names the charset the page bytes were written
		// in.
		LanbezaCompiler.main(new String[] { classes.getPath(), root.getPath(), root.getPath(), "", "GBK" });
		// A class file stores string constants in modified UTF-8, which for these two characters
		// is the same as plain UTF-8, so a UTF-8 decode finds them only if the page was read as
		// GBK.
		String body = new String(Files.readAllBytes(new File(classes, "lanbeza/gbk.class").toPath()), "UTF-8");
		assertTrue("the page text in the class", body.contains("\u4f60\u597d"));
	}

	@Test
	public void coreMainCompilesAPageIntoAClassThatLoads() throws Exception {
		File root = tmp.newFolder("web"), classes = tmp.newFolder("classes");
		Files.writeString(new File(root, "hello.jcp").toPath(), "//page\n@class\n{\n" + BODY);
		com.drariria.core.lanbeza.LanbezaCompiler.main(new String[] { classes.getPath(), root.getPath(), root.getPath() });
		// The class name comes from the core compiler's own cache, so the test looks up the name
		// that compiler recorded.
		assertPageClass(classes, com.drariria.core.lanbeza.LanbezaUtil.getJcpProperty("/hello.jcp", "/hello.jcp", "", null,
				com.drariria.core.lanbeza.LanbezaCompiler.cache)[0]);
	}

	@Test
	public void coreMainCompilesOneFileKeepingCodeAfterAStatement() throws Exception {
		File root = tmp.newFolder("web"), classes = tmp.newFolder("classes");
		Files.writeString(new File(root, "one.jcp").toPath(), "//page\n@class\n{\n"
				+ "\tpublic void doGet(com.drariria.Lanbeza lanbeza) {\n\t\t<?Hello ?>lanbeza.getString(\"name\"); String s = \"a\";\n\t\ts.length();\n\t}\n}\n");
		// The third argument is the page file itself, not the root, and the class must still load
		// with the code that follows the statement.
		com.drariria.core.lanbeza.LanbezaCompiler.main(new String[] { classes.getPath(), root.getPath(), new File(root, "one.jcp").getPath() });
		assertPageClass(classes, com.drariria.core.lanbeza.LanbezaUtil.getJcpProperty("/one.jcp", "/one.jcp", "", null,
				com.drariria.core.lanbeza.LanbezaCompiler.cache)[0]);
	}
}
