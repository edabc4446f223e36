/*
 * Sets up, once before the tests, a two-row sales table, a query over it, a chart definition with
 * one line series on sales, and a chart program linked to that chart, then loads the program. The
 * tests render charts directly through ChartFactory from fixed arrays, and fetch the program's
 * chart XML over the web layer with the signed-in session. They also check that a chart registered
 * in UserDefineChart for user 10 replaces the program's own chart, and that an instance built
 * while a cert transaction is aborted still accepts and reports registrations. The program tests
 * depend on start() having run first.
 */
package com.drariria.bi.chart;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.KingleException;
import com.drariria.ProgramFixture;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.program.ProgramType;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Charts built by ChartFactory from definition rows: the anychart renderer's XML for a line chart
 * and a gauge, and a chart program (prg_base.chart_id naming a crtl_chart over a query) answering
 * on the program page, from its own chart or from the one the user (the seed user demo, id 10) saved in user_chart.
 */
public class ChartTest {
	/**
	 * Column titles and three rows passed to build() in the factory test; 25 is the second row's
	 * sales value that the line chart XML must contain.
	 */
	static final String[] TITLES = { "month", "sales" };
	static final String[][] DATA = { { "1", "10" }, { "2", "25" }, { "3", "17" } };
	/**
	 * Session from signIn, set once in start() and reused by every chartData() call.
	 */
	private static String session;

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.signIn();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		// Two sales rows, Jan 41/913 and Feb 58/927; the sales values back the program chart and
		// the cost values back the user chart.
		ProgramFixture.table(con, "hc-t", "hc_sales (id int primary key, month varchar(20), sales int, cost int)",
				"(1,'Jan',41,913),(2,'Feb',58,927)", "(1,'Id','id',4),(2,'Month','month',12),(3,'Sales','sales',4),(4,'Cost','cost',4)");
		// Query hc-q exposes month, sales and cost at positions 0 to 2.
		ProgramFixture.query(con, "hc-q", "hc_sales",
				"('hc-q',0,'month','tab1.month'),('hc-q',1,'sales','tab1.sales'),('hc-q',2,'cost','tab1.cost')");
		// Both the chart row and its series rows are deleted before the inserts, so the setup can
		// run again on a database that already holds them.
		con.exec("delete from $[plat].crtl_chart where chart_id='hc-ch'", new String[0]);
		con.exec("delete from $[plat].crtl_chartseries where chart_id='hc-ch'", new String[0]);
		con.exec("insert into $[plat].crtl_chart (chart_id,query_id,title,x_axis_value) values ('hc-ch','hc-q','Sales','month')", new String[0]);
		// The series type is bound from ChartType.LINE's value, and its y axis is sales, so the
		// program chart shows 41 and 58.
		con.exec("insert into $[plat].crtl_chartseries (series_id,chart_id,chart_type,y_axis_value,y_axis_title,unit_id,y_legend_title)"
				+ " values ('hc-s1','hc-ch',?,'sales','Sales','u1','Sales')", new String[] { String.valueOf(ChartType.LINE.getValue()) });
		ProgramFixture.program(con, "hc-p", String.valueOf(ProgramType.CHART.getValue()), "", "hc-q", null, null);
		// Links the program to chart hc-ch through a separate update of prg_base.
		con.exec("update $[plat].prg_base set chart_id='hc-ch' where object_id='hc-p'", new String[0]);
		// Loaded after the update, so the loaded program carries chart_id hc-ch.
		ObjectManager.loadObject(con, "hc-p");
	}

	/** The chart program's data as a page asks for it on the program page: the anychart XML. */
	static String chartData() throws Exception {
		// Asks the program endpoint with DataPartMode puredata and reads the chart XML from the
		// xmlString field of the JSON reply.
		return new JSONObject(WebAppTestSupport.program(session, Map.of("objectId", "hc-p", "DataPartMode", "puredata"), "GET"))
				.getString("xmlString");
	}

	private static String[] base() {
		// Filled with empty strings so every slot of the base attributes holds a value; only slots
		// 1 and 3 are given content.
		String[] base = new String[ChartFactory.baseAttNames.length];
		Arrays.fill(base, "");
		base[1] = "Sales";
		base[3] = "month";
		return base;
	}

	private static String[][] series(ChartType type) {
		// One series of 13 values: the chart type's numeric value is at position 1 and the plotted
		// field, sales, at position 3.
		return new String[][] { { "s1", String.valueOf(type.getValue()), "0", "sales", "0", "Sales", "#3366CC", "", "0",
				"u1", "", "", "Sales" } };
	}

	@Test
	public void anyChartWritesChartAndGaugeXml() {
		String line = ChartFactory.getInstance().getChart("a-line", "anychart", base(), series(ChartType.LINE))
				.build(TITLES, DATA, 300, 200).toString();
		assertTrue(line, line.contains("anychart") && line.contains("25"));
		// A circular gauge series makes the factory return an AnyGauge, not the renderer used for
		// the line chart.
		Chart gauge = ChartFactory.getInstance().getChart("a-gauge", "anychart", base(), series(ChartType.CIRCULAR_GAUGE));
		assertTrue(gauge instanceof AnyGauge);
		String xml = gauge.build(TITLES, DATA, 300, 200).toString();
		assertTrue(xml, xml.contains("gauge"));
	}

	@Test
	public void chartProgramAnswersItsQueryValues() throws Exception {
		String data = chartData();
		assertTrue(data, data.contains("<point name=\"Jan\" y=\"41\" />") && data.contains("<point name=\"Feb\" y=\"58\" />"));
	}

	@Test
	public void chartTheUserSavedWinsOverTheProgramChart() throws Exception {
		String userId = "10";
		Connection con = new Connection(KingleSystem.getConnection("cert"));
		con.exec("delete from $[cert].user_chart where object_id='hc-p'", new String[0]);
		con.exec("delete from $[cert].user_chart_series where object_id='hc-p'", new String[0]);
		// userId is bound into both inserts and into regist, so the rows and the cache entry
		// describe the same user and program.
		con.exec("insert into $[cert].user_chart (user_id,object_id,chart_id,query_id,title,x_axis_value) values (?,'hc-p','hc-uc','hc-q','Cost','month')",
				new String[] { userId });
		// The user's series plots cost, so its points are 913 and 927 rather than the program
		// chart's 41 and 58.
		con.exec("insert into $[cert].user_chart_series (user_id,object_id,series_id,chart_type,y_axis_value,y_axis_title,unit_id,y_legend_title)"
				+ " values (?,'hc-p','hc-us1',?,'cost','Cost','u1','Cost')", new String[] { userId, String.valueOf(ChartType.LINE.getValue()) });
		UserDefineChart.getInstance().regist(userId, "hc-p");
		try {
			String data = chartData();
			assertTrue(data, data.contains("<point name=\"Jan\" y=\"913\" />") && data.contains("<point name=\"Feb\" y=\"927\" />"));
			// 58 is Feb's sales value; its absence shows that the program's own chart was not
			// rendered.
			assertFalse(data, data.contains("y=\"58\""));
		} finally {
			// Removes the cache entry and the user rows even when the assertions fail, so later
			// tests see the program's own chart again.
			UserDefineChart.getInstance().remove(userId, "hc-p");
			con = new Connection(KingleSystem.getConnection("cert"));
			con.exec("delete from $[cert].user_chart where object_id='hc-p'", new String[0]);
			con.exec("delete from $[cert].user_chart_series where object_id='hc-p'", new String[0]);
			con.close();
		}
	}

	/** The start-up query of the saved charts failing (here in an aborted transaction) leaves an empty cache that still takes and answers. */
	@Test
	public void failedStartupQueryLeavesAWorkingCache() throws Exception {
		UserDefineChart.getInstance(); // the class and its own instance load first, on a working connection
		Connection con = new Connection(KingleSystem.getConnection("cert"));
		con.setAutoCommit(false);
		try {
			// Dividing by zero fails inside the open transaction and leaves it aborted; the
			// exception is swallowed on purpose.
			con.get("select 1/0");
		} catch (KingleException e) {
		}
		// The private constructor is called by reflection to build a second instance, so its
		// start-up query runs while the cert transaction above is aborted.
		Constructor<UserDefineChart> make = UserDefineChart.class.getDeclaredConstructor();
		make.setAccessible(true);
		UserDefineChart charts = make.newInstance();
		charts.regist("10", "hc-x");
		assertTrue(charts.hasDefined("10", "hc-x"));
	}
}
