package com.drariria.bi.chart;

import static org.junit.Assert.assertTrue;


import com.evdedex.WebAppTestSupport;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Charts built by ChartFactory from definition rows: the anychart renderer's XML for a line chart
 * and a gauge.
 */
public class ChartTest {
	static final String[] TITLES = { "month", "sales" };
	static final String[][] DATA = { { "1", "10" }, { "2", "25" }, { "3", "17" } };

	@BeforeClass
	public static void start() {
		WebAppTestSupport.startPlatform();
	}

	private static String[] base() {
		String[] base = new String[ChartFactory.baseAttNames.length];
		Arrays.fill(base, "");
		base[1] = "Sales";
		base[3] = "month";
		return base;
	}

	private static String[][] series(ChartType type) {
		return new String[][] { { "s1", String.valueOf(type.getValue()), "0", "sales", "0", "Sales", "#3366CC", "", "0",
				"u1", "", "", "Sales" } };
	}

	@Test
	public void anyChartWritesChartAndGaugeXml() {
		String line = ChartFactory.getInstance().getChart("a-line", "anychart", base(), series(ChartType.LINE))
				.build(TITLES, DATA, 300, 200).toString();
		assertTrue(line, line.contains("anychart") && line.contains("25"));
		Chart gauge = ChartFactory.getInstance().getChart("a-gauge", "anychart", base(), series(ChartType.CIRCULAR_GAUGE));
		assertTrue(gauge instanceof AnyGauge);
		String xml = gauge.build(TITLES, DATA, 300, 200).toString();
		assertTrue(xml, xml.contains("gauge"));
	}
}
