package com.drariria.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.workbench.ObjectManager;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report program (object tree node, prg_base with its report_id) on a report definition whose
 * query reads a PostgreSQL table, requested on the program page /ui/program.jcp with the session of
 * the seed user signed in through the web application: Action routes the program to ProgramReport,
 * ReportActor's "puredata" mode fills the report and exports it as PDF, XLS and HTML.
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
		session = WebAppTestSupport.signIn();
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
		// The report program: its object row and its program row.
		con.exec("delete from $[plat].object_base where object_id='bi-rp'", new String[0]);
		con.exec("delete from $[plat].prg_base where object_id='bi-rp'", new String[0]);
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('bi-rp','0',7,'Sales report')",
				new String[0]);
		con.exec("insert into $[plat].prg_base (object_id,prglogic_name,prgtype,report_id,event_name,default_show,label_width)"
				+ " values ('bi-rp','Sales report','14','bi-rr','',0,80)",
				new String[0]);
		ObjectManager.loadObject(con, "bi-rp");
	}

	/** One GET of the report program on the program page with the given export type; returns the answer's bytes. */
	static byte[] export(String type) throws Exception {
		return WebAppTestSupport.open("/ui/program.jcp?" + WebAppTestSupport.form(Map.of("objectId", "bi-rp", "DataPartMode",
				"puredata", "type", type)), "KSESSIONID=" + session).getInputStream().readAllBytes();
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

	/** A compiled file newer than the report's entry date is used as it is: the report is not compiled over it. */
	@Test
	public void upToDateCompiledFileIsKept() throws Exception {
		File file = new File((String) KingleSystem.getProperty("temp_path"), "bi-rr.jasper");
		Files.write(file.toPath(), "kept".getBytes());
		try {
			new Report(new Connection(KingleSystem.getConnection("plat")), "bi-rr");
			assertEquals("kept", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		} finally {
			file.delete();
		}
	}

	/** A template that declares SUBREPORT_DIR and userId itself is compiled, with the context parameters it leaves out. */
	@Test
	public void templateDeclaringContextParametersIsCompiled() throws Exception {
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("delete from $[plat].app_query_report where report_id='bi-rd'", new String[0]);
		con.execLarge("insert into $[plat].app_query_report (report_id,report_name,source,entry_date) values (?,?,?,now())",
				new Object[] { "bi-rd", "Sales", JRXML.replace("<field name=\"region\"", "<parameter name=\"SUBREPORT_DIR\" class=\"java.lang.String\"/>"
						+ "<parameter name=\"userId\" class=\"java.lang.String\"/><field name=\"region\"") });
		File file = new File((String) KingleSystem.getProperty("temp_path"), "bi-rd.jasper");
		file.delete();
		try {
			new Report(con, "bi-rd");
			JasperReport report = (JasperReport) JRLoader.loadObject(file);
			assertTrue(Arrays.stream(report.getParameters()).anyMatch(p -> p.getName().equals("dataId")));
		} finally {
			file.delete();
		}
	}
}
