/*
 * Renders a chart with the ChartFX library into a java.awt.Image. build reads chart-level
 * attributes, takes the x column and each series' y column out of the result table by header name,
 * and loads them into ChartFX. It then computes y bounds across all series and calls addSeries
 * once per series to set its axis, color and scale. Finally it formats the x axis, exports the
 * chart as PNG bytes and decodes them with ImageIO, converting configured format codes through
 * transFormat first.
 */
package com.drariria.bi.chart;

import SoftwareFX.ChartFX.Axis;
import SoftwareFX.ChartFX.DefaultBorder;
import SoftwareFX.ChartFX.GradientBackground;
import SoftwareFX.ChartFX.Pie;
import SoftwareFX.ChartFX.SeriesAttributes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class ChartFx extends Chart {

	private static final long serialVersionUID = 1L;
	/**
	 * Types outside this list are drawn as LINE by addSeries.
	 */
	public static ChartType[] supportedChartTypes = {ChartType.LINE,
			ChartType.BAR, ChartType.AREA, ChartType.MARKER, ChartType.PIE,
			ChartType.SPLINE, ChartType.CYLINDER, ChartType.CONE,
			ChartType.BUBBLE, ChartType.RANGE_AREA, ChartType.SPLINE_AREA};
	
	
	public static boolean isSupport(ChartType type){
		return isSupport(type, supportedChartTypes);
	}	
		
	public ChartFx(String id, String renderType,
			HashMap<String, String> attributes, Series[] series) {
		super(id, renderType, attributes, series);
	}

	/**
	 * titles holds the column headers and datas the rows of values in the same column order; width
	 * and height go to the PNG export as strings. Returns null if the export or decoding throws.
	 */
	@Override
	public Object build(String[] titles, String[][] datas, int width, int height) {
		// 构造函数取得图表对象
		SoftwareFX.ChartFX.Chart chart = new SoftwareFX.ChartFX.Chart();
		// 是否显示图表数据
		String dataTooltip = get("dataTooltip");
		if (dataTooltip.equals("1"))
			chart.setPointLabels(true);

		// ChartFactory always sets no_border to true, so charts it builds get no border and gaps
		// of 10.
		if ("true".equals(get("no_border"))) {
			// 去边框
			DefaultBorder myBorder = new DefaultBorder(0);
			chart.setBorderObject(myBorder);
			chart.setAxesStyle(2);
			chart.setRightGap(10);
			chart.setBottomGap(10);
			chart.setTopGap(10);

		}

		int view3DDepth = getInt("view3DDepth", 0);
		// A depth of 0 or 1 stays flat; 2 or more turns on 3D.
		if (view3DDepth > 1) {
			chart.setChart3D(true);
			chart.setWallWidth(5);

		}
		int lineWidth = getInt("lineWidth", 1);

		chart.setLineWidth(lineWidth);
		String titleStr = get("Title");
		if (titleStr.length() > 0) {
			chart.getTitle(0).setFont(new Font("SimSun", Font.BOLD, 10));
			chart.getTitle(0).setTextColor(new Color(0, 0, 0));
			chart.getTitle(0).setText(titleStr);
		}

		String innerColor = get("innerColor");
		// The color must be in Color.decode form such as #E0E0FF. The inside background fades from
		// white to it, and an unparsable value throws NumberFormatException.
		if (innerColor.trim().length() != 0) {
			// 背景色
			GradientBackground gradient = new GradientBackground(2);
			gradient.setColor(1, Color.decode(innerColor));
			gradient.setColor(0, Color.white);
			chart.setInsideBackObject(gradient);
		}
		String yOverlap = get("yOverlap").trim();
		// Only 1 and 4 change stacking; any other value leaves the default.
		if (yOverlap.length() != 0) {
			if (yOverlap.equals("1"))
				chart.setStacked(1);// Series between Groups
			if (yOverlap.equals("4"))
				chart.setStacked(2);// Series within Groups

		}

		// 回填数据
		String xAxisValue = get("xAxisValue");
		String[][] data_x = new String[datas.length][1];
		for (int i = 0; i < titles.length; i++) {
			if (titles[i].equals(xAxisValue)) {
				for (int j = 0; j < datas.length; j++) {
					data_x[j][0] = datas[j][i];
				}
				break;
			}
		}
		String[][] data_y = new String[datas.length][series.length];
		int count = 0;
		// Y values are packed in series order; a series whose yAxisValue matches no title leaves
		// its cell empty, which is read as 0.
		for (int m = 0; m < datas.length; m++) {
			count = 0;
			// Cells start as empty strings so unfilled ones are read as 0 below rather than null.
			Arrays.fill(data_y[m], "");
			for (int i = 0; i < series.length; i++) {
				String yName = series[i].get("yAxisValue");
				for (int j = 0; j < titles.length; j++) {
					// Series are taken in order and count resets per row, e.g. headers X, A, B
					// with series on B then A give row cells [B value, A value].
					if (yName.equals(titles[j]))
						data_y[m][count++] = datas[m][j];
				}
			}
		}
		int maxUnit = getInt("maxunit", 1);// 纵座标的单位
		// Converted before use, so a configured 5 becomes numeric format 1 and a configured 6
		// becomes label format 5.
		int axisXFormat = transFormat(getInt("xAxisFormat", 0));// X座标展示格式
		Axis axisX = chart.getAxisX();
		double[] yValue = new double[series.length];
		double xValue = 0;// 空值
		if (data_x != null) {
			// Both data channels are opened with the series count and point count before any
			// setValue or setXValue call, and closed after the loop.
			chart.openData(1, series.length, data_x.length);
			chart.openData(6, series.length, data_x.length);
		}
		for (int i = 0; i < series.length; i++)// 向yValue添加值
		{
			for (int j = 0; j < data_y.length; j++) {
				if (!data_y[j][i].equals("")) {
					yValue[i] = Double.parseDouble(data_y[j][i]);
				} else {
					yValue[i] = 0;
				}
				// Numeric formats 1 to 4 parse the x text: an empty cell gives 0 and an unparsable
				// one falls back to the row index, e.g. abc on row 3 gives x 3. Formats 0 and 5 to
				// 8 plot at the row index and show the text as the label; any other format reuses
				// the last xValue.
				if (axisXFormat == 1 || axisXFormat == 2 || axisXFormat == 3
						|| axisXFormat == 4) {
					if (data_x[j][0] != null && !data_x[j][0].equals("")) {
						try {
							xValue = Double.parseDouble(data_x[j][0]);
						} catch (Exception nfe) {
							xValue = j;
						}
					} else {
						xValue = 0;
					}
					chart.setXValue(i, j, xValue);
				} else if (axisXFormat == 5 || axisXFormat == 6
						|| axisXFormat == 7 || axisXFormat == 8) {
					chart.setXValue(i, j, j);
					axisX.setLabel(j, data_x[j][0]);
				} else if (axisXFormat == 0) {
					chart.setXValue(i, j, j);
					axisX.setLabel(j, data_x[j][0]);
				} else
					chart.setXValue(i, j, xValue);
				chart.setValue(i, j, yValue[i]);
			}
		}
		chart.closeData(6);
		chart.closeData(1);
		// 物理意义：所有Unit的结对应的要素的Y坐标的最大值和最小值
		double tempValMax = 0;
		double tempValMin = 0;
		// 所有yUnit的Y座标的最大值和最小值
		double tempMax = -1.0E+18;
		double tempMin = 1.0E+18;
		// Shared bounds: each series' max and min over its rows (empty as 0) are widened by a
		// factor of 1.2. For example, a max of 50 gives 60, a max of -10 gives about -8.3, and a
		// min of -10 gives -12, with each comparison made against the already widened bound.
		double yAllMax = -1.0E+18;
		double yAllMin = 1.0E+18;

		// 按Y轴Unit获得的Y座标的最大值和最小值
		double[] max_y = new double[series.length];
		double[] min_y = new double[series.length];
		// 进行所有Unit的要素的Y坐标值的统计的参考系数，以使所有Unit共用一把Y轴的刻度尺
		for (int i = 0; i < series.length; i++) {
			max_y[i] = -1.0E+18;
			min_y[i] = 1.0E+18;
			for (int j = 0; j < data_y.length; j++) {
				if (!data_y[j][i].equals(""))
					tempMax = Double.parseDouble(data_y[j][i]);
				else
					tempMax = 0;
				if (!data_y[j][i].equals(""))
					tempMin = Double.parseDouble(data_y[j][i]);
				else
					tempMin = 0;
				if (tempMax > max_y[i])
					max_y[i] = tempMax;
				if (tempMin < min_y[i])
					min_y[i] = tempMin;
			}
			if (max_y[i] != 0)
				tempValMax = max_y[i];
			else
				tempValMax = 0;
			if (min_y[i] != 0)
				tempValMin = min_y[i];
			else
				tempValMin = 0;
			if (yAllMax < tempValMax)
				yAllMax = tempValMax >= 0 ? tempValMax * 1.20d : tempValMax / 1.2d;
			if (yAllMin > tempValMin)
				yAllMin = tempValMin >= 0 ? tempValMin / 1.2d : tempValMin * 1.2d;
		}

		for (int i = 0; i < series.length; i++)// 系列添加
		{
			addSeries(series[i], i, chart, yAllMax, yAllMin, max_y[i],
					min_y[i]);
		}
		// One unit leaves a gap of 100; otherwise the gap is 60 per unit, e.g. maxunit 3 gives
		// 180.
		if (maxUnit == 1)
			chart.setLeftGap(100);// 左侧空余量
		else
			chart.setLeftGap(maxUnit * 60);

		// x座标的格式

		if ("true".equals(get("hide_x_label"))) {
			axisX.setVisible(false);
			axisX.getLine().setWidth(0);
		} else {
			axisX.setVisible(true);
			axisX.getLabelsFormat().setFormat(axisXFormat);
			if (axisXFormat == 5 || axisXFormat == 6 || axisXFormat == 7
					|| axisXFormat == 8) {
				// X轴交错
				axisX.setStaggered(true);

				axisX.setAutoScale(true);
			} else if (axisXFormat == 0) {
				axisX.setAutoScale(false);// 不使用默认的格式化方式
			}

		}
		// showGrid 1 draws grid lines on both axes, 3 on x only, and 2 on the y axes only, as
		// checked in addSeries.
		if ((get("showGrid")).equals("1") || (get("showGrid")).equals("3")) {
			axisX.setTickMark(1);
			axisX.setGridlines(true);
			String lineColor = get("gridColor").trim();
			if (lineColor.length() != 0) {
				axisX.getGrid().setColor(Color.decode(lineColor));
			}
		}
		axisX.getTitle().setText(get("xTitle"));
		String AxisXStart = get("xAxisStart");
		// xAxisStart 2 leaves the x minimum to ChartFX. Otherwise, for numeric formats 1, 3 and 4,
		// a value of 1 starts at the smallest x and anything else at 0. This parse is unguarded,
		// so it needs at least one row and numeric x text.
		if (!"2".equals(AxisXStart)
				&& (axisXFormat == 1 || axisXFormat == 3 || axisXFormat == 4)) {
			if ("1".equals(AxisXStart)) {// x轴起点取数据的最小值
				double xmin = Double.parseDouble(data_x[0][0]);
				double xcur = 0;
				for (int i = 1; i < data_x.length; i++) {
					xcur = Double.parseDouble(data_x[i][0]);
					if (xcur < xmin)
						xmin = xcur;
				}
				axisX.setMin(xmin);
			} else {// 其他--从0点开始
				axisX.setMin(0);
			}
		}
		Image bufImage = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			chart.getHtmlDataEx(String.valueOf(width), String.valueOf(height),
					"PNG", out, System.out, System.out);
			// ImageIO returns null when no reader recognises the bytes; any exception is printed
			// and null returned.
			bufImage = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bufImage;
	}

	/**
	 * Configures series i and its y axis from bounds computed in build. The third series (i == 2)
	 * is bound to axis 3, while every other series uses axis i.
	 */
	private void addSeries(Series se, int i, SoftwareFX.ChartFX.Chart chart,
			double yAllMax,
			double yAllMin,
			double max_y, double min_y) {
		int m = 0;// Y坐标轴的索引
		if (i == 2) {
			m = i + 1;
		} else {
			m = i;
		}
		ChartType chartType = ChartType.parse(se.getInt("chartType", 1));
		if(!isSupport(chartType) ){
			//default value is Line
			chartType = ChartType.LINE;
		}
		SeriesAttributes series = chart.getSeries(i);
		chart.setGallery(chartType.getValue());
		series.setYAxis(m);
		Axis axis = chart.getAxis(m);
		String yAxisStart = se.get("yAxisStart");

		// With sameScale 1 the shared bounds are rounded outward and yAxisStart 1 pins the minimum
		// to 0. Otherwise the series' own bounds are widened by 1.2 and rounded, with yAxisStart 0
		// pinning to 0; e.g. with yAxisStart empty, min -5 and max 45 give -6 and 54.
		if (get("sameScale").equals("1")) {// 如果同参考线
			if (yAxisStart.equals("1"))// 从0点开始
				axis.setMin(0);
			else
				// min=yAll_Min
				axis.setMin(Math.floor(yAllMin));
			axis.setMax(Math.ceil(yAllMax));
		} else {
			if (yAxisStart.equals("0"))// 从0点开始--min=0
				axis.setMin(0);
			else
				// min=ymin/1.2d
				axis.setMin(Math.floor(min_y >= 0 ? min_y / 1.2d : min_y * 1.2d));
			axis.setMax(Math.ceil(max_y >= 0 ? max_y * 1.2d : max_y / 1.2d));

		}

		// 各系列的颜色
		String yAxisColor = se.get("yAxisColor");
		// An empty color defaults to red, and the axis title below reuses the series color.
		if (yAxisColor.equals(""))
			yAxisColor = "#FF0000";
		series.setColor(Color.decode(yAxisColor));// 系列的颜色
		axis.setVisible(true);// Y轴可视
		String yAxisPosition = se.get("yAxisPosition");
		if (yAxisPosition.equals(""))
			yAxisPosition = "0";
		axis.setPosition(Integer.parseInt(yAxisPosition)); // Y轴在右侧或者左侧

		// Y轴属性
		// Y轴的标题--颜色和轴上的一致
		String yAxisTitle = se.get("yAxisTitle");
		if (yAxisTitle.trim().length() > 0) {
			axis.getTitle().setText(yAxisTitle);
			axis.getTitle().setTextColor(series.getColor());
		}
		// Y轴的类型-- 对数或者非对数
		String yAxisType = se.get("yAxisType");
		if (yAxisType.equals("1")) {
			axis.setLogBase(10);
		}
		// 在Y轴上加data grid;
		if ((get("showGrid")).equals("1") || (get("showGrid")).equals("2")) {
			axis.setTickMark(1);
			axis.setGridlines(true);
			String lineColor = get("gridColor").trim();
			if (lineColor.length() != 0) {
				axis.getGrid().setColor(Color.decode(lineColor));
			}
		}
		// 3D applies to the whole chart; pie and doughnut also show labels inside the slices.
		if (chartType == ChartType.PIE || chartType == ChartType.DOUGHNUT
				|| chartType == ChartType.CYLINDER || chartType == ChartType.CONE) {
			chart.setChart3D(true);
			if (chartType == ChartType.PIE || chartType == ChartType.DOUGHNUT) {
				Pie myPie = (Pie) chart.getGalleryObj();
				myPie.setLabelsInside(true);
				chart.setPointLabels(true);
			}
		}
		// Y轴的值的显示格式
		int yAxisFormat = se.getInt("yAxisFormat", 0);// 默认数字
		// In plain number format the step is max_y / 10 truncated once max_y exceeds 10, e.g. 87
		// gives 8, and otherwise 1.
		if (yAxisFormat == 0) {
			int tmp = 1;
			if (max_y > 10)
				tmp = (int) (max_y / 10);
			axis.setStep(tmp);
			axis.getLabelsFormat().setCustomFormat("########");
		} else {
			axis.getLabelsFormat().setFormat(transFormat(yAxisFormat));
		}

	}

	/**
	 * 将通用的格式取值转变为ChartFX的格式取值
	 * 
	 * @param format
	 * @return
	 */
	private int transFormat(int format) {
		// Maps 5 and 9 to 1, 6 to 5, 10 and 20 to 0, and returns any other code unchanged.
		switch (format) {
		case 5:
			format = 1;
			break;
		case 6:
			format = 5;
			break;
		case 9:
			format = 1;
			break;
		case 10:
		case 20:
			format = 0;
			break;
		default:
			break;
		}
		return format;
	}

}
