package com.drariria;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.Test;

public class KingleExceptionTest {

	/** The user message is text in the error page: its < and & show as written. */
	@Test
	public void userMessageIsWrittenAsTextInTheErrorPage() {
		StringWriter page = new StringWriter();
		new KingleException("Tom & Jerry: size < 10").printError(new PrintWriter(page));
		assertTrue(page.toString(), page.toString().contains(">Tom &amp; Jerry: size &lt; 10</TD>"));
	}
}
