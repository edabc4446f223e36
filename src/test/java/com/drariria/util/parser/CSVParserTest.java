package com.drariria.util.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.ProgramFixture;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data import of an uploaded file: its first three rows name the data source and table, the columns and their
 * lengths, the rows after them are the data, inserted with the session of the seed user.
 */
public class CSVParserTest {
	private static String session;

	/** The Lanbeza of a request of the session; what the import answers goes to out. */
	private static Lanbeza lanbeza(ByteArrayOutputStream out) {
		ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		};
		Object response = Proxy.newProxyInstance(CSVParserTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getOutputStream") ? stream
						: m.getName().equals("getWriter") ? new PrintWriter(out, true) : m.getReturnType() == boolean.class ? false
						: m.getReturnType() == int.class ? 0 : null);
		Object request = Proxy.newProxyInstance(CSVParserTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getMethod") ? "POST" : m.getName().equals("getCookies") ? new Cookie[] { new Cookie("KSESSIONID", session) }
						: m.getName().equals("getServletPath") ? "/import.jcp" : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		HttpServletResponse res = (HttpServletResponse) response;
		return new Lanbeza(new KingleServletRequest((HttpServletRequest) request, res), new KingleServletResponse(res));
	}

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.signIn();
		ProgramFixture.table(new Connection(KingleSystem.getConnection("plat")), "cp-t",
				"cp_item (id int primary key, name varchar(40), note varchar(40))", "(1,'Bolt','')", "(1,'Id','id',4),(2,'Name','name',12)");
	}

	/** A file whose header names a column that the table's definition does not know is refused, and nothing is written. */
	@Test
	public void fileNamingAColumnOutsideTheTablesDefinitionWritesNothing() throws Exception {
		String file = "plat:cp-t:cp_item,-,-\n" + "a:id:int:1:1:0,b:name:varchar:0:0:0,c:note:varchar:0:0:0\n" + "10,40,40\n"
				+ "2,O'Brien,kept\n";
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		try {
			assertFalse(new CSVParser(new StringReader(file)).insert(lanbeza(new ByteArrayOutputStream())));
			assertEquals(0, con.get("select id from $[plat].cp_item where id=2", new String[0], 0).length);
		} finally {
			con.exec("delete from $[plat].cp_item where id=2", new String[0]);
		}
	}
}
