package com.drariria.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.ui.core.Action;
import com.drariria.ui.core.utils.Param;
import com.drariria.workbench.ObjectManager;
import com.drariria.util.Password;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report program (object tree node, prg_base with its report_id) on a report definition whose
 * query reads a PostgreSQL table, requested as the program requests reach it: Action routes the
 * program to ProgramReport, ReportActor's "puredata" mode fills the report and exports it as PDF,
 * XLS and HTML. No page of the first commit calls Action, so the request (with the session of a
 * user signed in through the web application) is built here.
 */
public class ReportTest {

	static final String JRXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"sales\" pageWidth=\"595\""
			+ " pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
			+ "<Table><query id='bi-rq'/></Table>"
			+ "<field name=\"region\" class=\"java.lang.String\"/><field name=\"amount\" class=\"java.lang.Integer\"/>"
			+ "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
			+ "<textFieldExpression><![CDATA[$F{region} + \": \" + ($F{amount} * 2)]]></textFieldExpression></textField></band></detail>"
			+ "</jasperReport>";

	private static String session;

	@BeforeClass
	public static void start() throws Exception {
		// Signs in the seed user of schema-core.sql: the report's context parameters read the session.
		session = WebAppTestSupport.body(WebAppTestSupport.open("/services/rauth/user?userName=demo&passWd="
				+ URLEncoder.encode(Password.createPassword("demo"), "UTF-8"), null)).trim();
		new File((String) KingleSystem.getProperty("temp_path")).mkdirs();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("create table if not exists $[plat].bi_r_sales (region varchar(20), amount int)", new String[0]);
		con.exec("delete from $[plat].bi_r_sales", new String[0]);
		con.exec("insert into $[plat].bi_r_sales values ('east',12),('west',30)", new String[0]);
		for (String t : new String[] { "app_query", "app_query_column", "app_query_import" })
			con.exec("delete from $[plat]." + t + " where query_id='bi-rq'", new String[0]);
		con.exec("insert into $[plat].app_query (query_id,query_name,content,is_join) values ('bi-rq','Sales','','0')", new String[0]);
		con.exec("insert into $[plat].app_query_column (query_id,order_id,column_name,point) values (?,cast(? as int),?,?)",
				new String[][] { { "bi-rq", "0", "region", "tab1.region" }, { "bi-rq", "1", "amount", "tab1.amount" } });
		con.exec("insert into $[plat].app_query_import (query_id,alias,import_name) values ('bi-rq','tab1','$[plat].bi_r_sales')",
				new String[0]);
		con.exec("delete from $[plat].app_query_report where report_id='bi-rr'", new String[0]);
		con.execLarge("insert into $[plat].app_query_report (report_id,report_name,source,entry_date) values (?,?,?,now())",
				new Object[] { "bi-rr", "Sales", JRXML });
		// Program reads these two tables, which no schema file of the first commit's parts creates yet.
		con.exec("delete from $[plat].object_base where object_id='bi-rp'", new String[0]);
		con.exec("delete from $[plat].prg_base where object_id='bi-rp'", new String[0]);
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('bi-rp','0',7,'Sales report')",
				new String[0]);
		con.exec("insert into $[plat].prg_base (object_id,prglogic_name,prgtype,report_id,event_name,default_show,label_width)"
				+ " values ('bi-rp','Sales report','14','bi-rr','',0,80)",
				new String[0]);
		ObjectManager.loadObject(con, "bi-rp");
	}

	/** Runs one GET of the report program with the given export type; returns the response body. */
	static byte[] export(String type) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener l) {
			}
		};
		PrintWriter writer = new PrintWriter(body, true);
		Map<String, String> params = Map.of("objectId", "bi-rp", "DataPartMode", "puredata", "type", type);
		Object response = Proxy.newProxyInstance(ReportTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getOutputStream") ? stream : m.getName().equals("getWriter") ? writer
						: m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		Object request = Proxy.newProxyInstance(ReportTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : m.getName().equals("getMethod") ? "GET"
						: m.getName().equals("getCookies") ? new Cookie[] { new Cookie("KSESSIONID", session) }
						: m.getName().equals("getServletPath") ? "/ui/report.jcp"
								: m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		HttpServletResponse res = (HttpServletResponse) response;
		Lanbeza lanbeza = new Lanbeza(new KingleServletRequest((HttpServletRequest) request, res), new KingleServletResponse(res));
		Param param = new Param(lanbeza);
		param.put("lanbeza", lanbeza);
		StringWriter json = new StringWriter();
		Action.getInstance().doAction(new PrintWriter(json), param, "GET");
		writer.flush();
		assertEquals("", json.toString());
		return body.toByteArray();
	}

	@Test
	public void reportProgramFillsFromPostgresAndExportsPdfXlsHtml() throws Exception {
		byte[] pdf = export("pdf");
		assertTrue(new String(pdf, "ISO-8859-1"), new String(pdf, "ISO-8859-1").startsWith("%PDF"));
		byte[] xls = export("xls");
		assertEquals(new String(xls, "ISO-8859-1"), (byte) 0xD0, xls[0]);
		String html = new String(export("html"), "UTF-8");
		assertTrue(html, html.contains("east: 24") && html.contains("west: 60"));
	}
}
