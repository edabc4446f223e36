package com.drariria.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXhtmlExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report definition stored in app_query_report is compiled by Report, filled with rows of a
 * PostgreSQL table through ReportDataModel and exported as the report page does (PDF, XLS, HTML).
 */
public class ReportTest {
	private static Connection con;

	static final String JRXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"sales\" pageWidth=\"595\""
			+ " pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
			+ "<Table><query id='q-sales'/></Table>"
			+ "<field name=\"region\" class=\"java.lang.String\"/><field name=\"amount\" class=\"java.lang.Integer\"/>"
			+ "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
			+ "<textFieldExpression><![CDATA[$F{region} + \": \" + $F{amount} + \" by \" + $P{realName}]]></textFieldExpression></textField></band></detail>"
			+ "</jasperReport>";

	@BeforeClass
	public static void start() throws Exception {
		WebAppTestSupport.startPlatform();
		con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("create table if not exists bi_test_sales (region varchar(20), amount integer)", new String[0]);
		con.exec("delete from bi_test_sales", new String[0]);
		con.exec("insert into bi_test_sales (region, amount) values ('east', 12), ('west', 30)", new String[0]);
		con.exec("delete from app_query_report where report_id=?", new String[] { "bi-test-report" });
		con.execLarge("insert into app_query_report (report_id, report_name, source, entry_date) values (?,?,?,now())",
				new Object[] { "bi-test-report", "Sales", JRXML });
	}

	@AfterClass
	public static void close() {
		if (con != null)
			con.close();
	}

	@Test
	public void compilesFillsFromPostgresAndExports() throws Exception {
		Report report = new Report(con, "bi-test-report");
		assertEquals("q-sales", report.getQueryId());
		assertEquals("Sales", report.getName());
		assertTrue(report.getReportFile().length() > 0);

		JasperReport compiled = (JasperReport) JRLoader.loadObject(report.getReportFile());
		String[] titles = { "region", "amount" };
		String[][] rows = con.get("select region, amount from bi_test_sales order by region", new String[0]);
		Object[][] data = new Object[rows.length][];
		for (int i = 0; i < rows.length; i++)
			data[i] = new Object[] { rows[i][0], Integer.parseInt(rows[i][1]) };
		HashMap<String, Object> params = new HashMap<>();
		params.put("realName", "tester");
		JasperPrint print = JasperFillManager.fillReport(compiled, params,
				new JRTableModelDataSource(new ReportDataModel(titles, data)));

		JRPdfExporter pdf = new JRPdfExporter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pdf.setParameter(JRExporterParameter.JASPER_PRINT, print);
		pdf.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		pdf.exportReport();
		assertTrue(out.toString("ISO-8859-1").startsWith("%PDF"));

		JRXlsExporter xls = new JRXlsExporter();
		out = new ByteArrayOutputStream();
		xls.setParameter(JRExporterParameter.JASPER_PRINT, print);
		xls.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
		xls.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
		xls.exportReport();
		assertEquals((byte) 0xD0, out.toByteArray()[0]);

		JRXhtmlExporter html = new JRXhtmlExporter();
		StringWriter w = new StringWriter();
		html.setParameter(JRHtmlExporterParameter.SIZE_UNIT, "pt");
		html.setParameter(JRHtmlExporterParameter.FRAMES_AS_NESTED_TABLES, false);
		html.setParameter(JRExporterParameter.JASPER_PRINT, print);
		html.setParameter(JRExporterParameter.OUTPUT_WRITER, w);
		html.exportReport();
		assertTrue(w.toString(), w.toString().contains("east: 12 by tester") && w.toString().contains("west: 30"));
	}
}
