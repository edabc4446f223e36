// Stand-in for SoftwareFX.ChartFX.Chart (ChartFX for Java, a commercial chart server not served by Maven
// Central): keeps the data and settings the project sets and renders them with JFreeChart in getHtmlDataEx.
// Only the PNG output of getHtmlDataEx is made; the two PrintStreams (HTML and log output of the
// original) are not written.
package SoftwareFX.ChartFX;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public class Chart {

	private final Map<Integer, TitleDockable> titles = new HashMap<>();
	private final Map<Integer, Axis> axes = new HashMap<>();
	private final Map<Integer, SeriesAttributes> series = new HashMap<>();
	private final Axis axisX = new Axis();
	private final Pie pie = new Pie();
	private double[][] values = new double[0][0];
	private boolean pointLabels, chart3D;
	private int gallery = 1, stacked, lineWidth = 1;
	private int axesStyle, wallWidth, leftGap, rightGap, topGap, bottomGap;
	private DefaultBorder border;
	private GradientBackground insideBack;

	public void setPointLabels(boolean b) { pointLabels = b; }
	public void setBorderObject(DefaultBorder b) { border = b; }
	public void setAxesStyle(int s) { axesStyle = s; }
	public void setLeftGap(int g) { leftGap = g; }
	public void setRightGap(int g) { rightGap = g; }
	public void setTopGap(int g) { topGap = g; }
	public void setBottomGap(int g) { bottomGap = g; }
	public void setChart3D(boolean b) { chart3D = b; }
	public void setWallWidth(int w) { wallWidth = w; }
	public void setLineWidth(int w) { lineWidth = w; }
	public void setInsideBackObject(GradientBackground g) { insideBack = g; }
	public void setStacked(int s) { stacked = s; }
	public void setGallery(int g) { gallery = g; }
	public Object getGalleryObj() { return pie; }
	public Axis getAxisX() { return axisX; }

	public TitleDockable getTitle(int index) {
		return titles.computeIfAbsent(index, k -> new TitleDockable());
	}

	public Axis getAxis(int index) {
		return axes.computeIfAbsent(index, k -> new Axis());
	}

	public SeriesAttributes getSeries(int index) {
		return series.computeIfAbsent(index, k -> new SeriesAttributes());
	}

	/** Opens the value table (code 1: values, 6: x values) for nSeries series of nPoints points. */
	public void openData(int code, int nSeries, int nPoints) {
		if (code == 1)
			values = new double[nSeries][nPoints];
	}

	public void closeData(int code) {
	}

	public void setValue(int s, int p, double v) {
		values[s][p] = v;
	}

	public void setXValue(int s, int p, double x) {
		if (!axisX.labels.containsKey(p))
			axisX.labels.put(p, x == Math.rint(x) ? String.valueOf((long) x) : String.valueOf(x));
	}

	/** Renders the chart as an image of the given format ("PNG") into out. */
	public void getHtmlDataEx(String width, String height, String format, OutputStream out, PrintStream html,
			PrintStream log) throws IOException {
		ChartUtilities.writeChartAsPNG(out, render(), Integer.parseInt(width), Integer.parseInt(height));
	}

	private String seriesName(int s) {
		Axis a = axes.get(getSeries(s).yAxis);
		return a != null && a.title.text.length() > 0 ? a.title.text : "Series " + (s + 1);
	}

	private JFreeChart render() {
		String title = titles.containsKey(0) ? titles.get(0).text : null;
		JFreeChart chart;
		if (gallery == 5 || gallery == 13) {
			DefaultPieDataset ds = new DefaultPieDataset();
			for (int p = 0; values.length > 0 && p < values[0].length; p++)
				ds.setValue(label(p), values[0][p]);
			chart = ChartFactory.createPieChart(title, ds, true, false, false);
			if (values.length > 0 && series.containsKey(0) && getSeries(0).color != null)
				((PiePlot) chart.getPlot()).setBaseSectionPaint(getSeries(0).color);
		} else {
			DefaultCategoryDataset ds = new DefaultCategoryDataset();
			for (int s = 0; s < values.length; s++)
				for (int p = 0; p < values[s].length; p++)
					ds.addValue(values[s][p], seriesName(s), label(p));
			String xTitle = axisX.title.text, yTitle = getAxis(0).title.text;
			PlotOrientation o = PlotOrientation.VERTICAL;
			switch (gallery) {
			case 2: case 12: case 14:
				chart = stacked != 0 ? ChartFactory.createStackedBarChart(title, xTitle, yTitle, ds, o, true, false, false)
						: ChartFactory.createBarChart(title, xTitle, yTitle, ds, o, true, false, false);
				break;
			case 3: case 16: case 19:
				chart = stacked != 0 ? ChartFactory.createStackedAreaChart(title, xTitle, yTitle, ds, o, true, false, false)
						: ChartFactory.createAreaChart(title, xTitle, yTitle, ds, o, true, false, false);
				break;
			default:
				chart = ChartFactory.createLineChart(title, xTitle, yTitle, ds, o, true, false, false);
				if (gallery == 4 || gallery == 15)
					((LineAndShapeRenderer) chart.getCategoryPlot().getRenderer()).setBaseLinesVisible(false);
				((LineAndShapeRenderer) chart.getCategoryPlot().getRenderer()).setBaseShapesVisible(true);
			}
			CategoryPlot plot = chart.getCategoryPlot();
			CategoryItemRenderer r = plot.getRenderer();
			for (int s = 0; s < values.length; s++)
				if (getSeries(s).color != null)
					r.setSeriesPaint(s, getSeries(s).color);
			if (pointLabels) {
				r.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
				r.setBaseItemLabelsVisible(true);
			}
			Axis y = getAxis(0);
			ValueAxis range = plot.getRangeAxis();
			if (!Double.isNaN(y.min) && !Double.isNaN(y.max) && y.max > y.min)
				range.setRange(y.min, y.max);
			plot.getDomainAxis().setVisible(axisX.visible);
			plot.setDomainGridlinesVisible(axisX.gridlines);
			plot.setRangeGridlinesVisible(y.gridlines);
			if (insideBack != null)
				plot.setBackgroundPaint(insideBack.colors[1]);
		}
		if (title != null) {
			TextTitle t = chart.getTitle();
			if (titles.get(0).font != null)
				t.setFont(titles.get(0).font);
			t.setPaint(titles.get(0).textColor);
		}
		chart.setBackgroundPaint(Color.white);
		return chart;
	}

	private String label(int p) {
		String l = axisX.labels.get(p);
		return l == null ? String.valueOf(p + 1) : l;
	}
}
