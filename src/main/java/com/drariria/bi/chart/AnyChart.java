/*
 * Turns a table of column titles and string rows into a charting XML configuration, then returns
 * the serialized XML inside a JSONPart. build creates the anychart root and calls
 * buildChartElement. That method hands off to buildPieChart when any series is a pie or doughnut.
 * Otherwise it builds a Cartesian chart: it scans the data for X and Y ranges, estimates Y-label
 * widths through getYLabelsLen, getPx and yStringLenPx, then emits axes and one series element per
 * Series through the createPoints family. The localization field is shared state:
 * buildChartElement sets it when a date axis appears, and build reads it only after that call
 * returns.
 */
package com.drariria.bi.chart;

import com.drariria.util.json.JSONPart;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Every setting is read through the inherited get and getInt, on the chart and on each element of
 * the inherited series array. The inherited id is built into the chart and Y-axis names.
 */
public class AnyChart extends Chart {
	private static final long serialVersionUID = 1L;
	/**
	 * Series types this renderer can draw. The static isSupport overload below tests a type
	 * against this array.
	 */
	public static ChartType[] supportedChartTypes = {
		ChartType.LINE,
		ChartType.BAR,
		ChartType.AREA,
		ChartType.MARKER,
		ChartType.PIE,
		ChartType.SPLINE,
		ChartType.STEP_LINE,
		ChartType.CYLINDER,
		ChartType.DOUGHNUT,
		ChartType.CONE,
		ChartType.BUBBLE,
		ChartType.RANGE_AREA,
		ChartType.SPLINE_AREA,
		ChartType.RANGE_SPLINE_AREA
	};
	/**
	 * 判断是否支持当前图表类型
	 */
	public static boolean isSupport(ChartType type) {
		// Delegates to the two-argument isSupport, passing this class's supported list.
		return isSupport(type, supportedChartTypes);
	}
	
	/**
	 * Starts empty and becomes "dateTime" at the end of buildChartElement when an X or Y scale is
	 * of DateTime type. build checks for that substring to add a locale block. Nothing in this
	 * class clears it, so a later build on the same instance still sees the value. setLocalization
	 * can preset it.
	 */
	private String localization = "";			//用于填写本地化信息
	
	public AnyChart(String id, String renderType, HashMap<String, String> attributes, Series[] series) {
		super(id, renderType, attributes, series);
	}

	/**
	 * Each call appends a new settings element, with animation enabled, to the given root. Two
	 * calls produce two settings blocks.
	 */
	protected void addAnimation(Element anyChart) {
		Element settings = new Element("settings");
		Element animation = new Element("animation");
		animation.setAttribute(new Attribute("enabled", "True"));
		settings.addContent(animation);
		anyChart.addContent(settings);
	}
	
	//构建图表元素的父级元素xml
	public Object build(String[] titles, String[][] datas, int w, int h) {
		// Output order under the root is settings, margin, then charts. The settings element is
		// kept in a local variable so that the locale block can be added to it later.
		Element anyChart = new Element("anychart");
		/*
		 * <settings>
	        	<animation enabled="True"/>
	       </settings>
		 */
		Element settings = new Element("settings");
		Element animation = new Element("animation");
		animation.setAttribute(new Attribute("enabled", "True"));
		settings.addContent(animation);
		anyChart.addContent(settings);
		
		// The Document only wraps the root here. Children added afterwards still appear in the
		// output, because serialization happens at the end.
		Document doc = new Document(anyChart);
		Element charts = new Element("charts");
		// buildChartElement must run before the localization test below, since that is where a
		// date axis sets the field.
		charts.addContent(buildChartElement(titles, datas));
		/*
	  		<margin all="0"/>
	  	*/
		Element margin = new Element("margin");
		// Sets a zero margin on every side of the chart area.
		margin.setAttribute("all", "0");
		anyChart.addContent(margin);
		
		// Charts is attached only after the margin, so in the XML it follows both settings and
		// margin.
		anyChart.addContent(charts);
		//增加本地化信息
		if(localization.indexOf("dateTime") != -1) {
			/*
	      		<settings>
				    <locale>
				    	<date_time_format>
				        	<format>yyyy/M/d</format>
				   		</date_time_format>
					</locale>
				</settings>
		 	*/
			Element locale = new Element("locale");
			// This locale block goes into the settings element created at the top, which is
			// already attached. The date pattern is the chart's dateTimeFormat attribute as
			// written.
			Element dateTimeFormat = new Element("date_time_format");
			Element format = new Element("format");
			String dateTimeFormatStr = get("dateTimeFormat");
			format.setText(dateTimeFormatStr);
			dateTimeFormat.addContent(format);
			locale.addContent(dateTimeFormat);
			settings.addContent(locale);
		}
		// The default XMLOutputter writes the document compactly, and the text becomes the
		// xmlString entry of the JSON result.
		XMLOutputter XMLOut = new XMLOutputter();
		return JSONWrap(XMLOut.outputString(doc));
	}
	
	/**
	 * Titles name the columns of datas, and each row of datas is one record. The result is a
	 * single chart element named from id. It also writes leftLen and rightLen attributes used for
	 * layout, and may set localization as a side effect.
	 */
	public Element buildChartElement(String[] titles, String[][] datas) {
		// Ranges start at zero. The xRageSetted and yRangeSetted flags record whether a parsed
		// value has seeded them, so the first parsed number replaces the zeros rather than being
		// compared with them.
		double minY = 0, maxY = 0, minX = 0, maxX = 0,  cur = 0;
		boolean xRageSetted = false, yRangeSetted = false, haveDateTime = false;
		String chartBackgroundColor = "#FFFFFF";
		
		Element chartTitle = new Element("text");
		Element chart = new Element("chart");
		// The chart element is named "chart" plus id, for example "chart5" when id is 5.
		chart.setAttribute(new Attribute("name", "chart" + id));
		// The letters X, Y and Z in this string choose which parts each tooltip shows. An empty
		// string turns tooltips off throughout.
		String dataTooltip = get("dataTooltip");
		
		/*<chart name="chart5">*/
		//如果是饼图或甜甜圈图
		boolean havePie = false;
		ChartType cType = null;
		// Stops at the first pie or doughnut series. The first match sets both the pie path and
		// the plot type it uses.
		for (int i = 0; i < series.length; i ++) {
			cType = series[i].type;
			if(cType == ChartType.PIE || cType == ChartType.DOUGHNUT) {
				havePie = true;
				break;
			}
		}
		// A single pie or doughnut series makes the whole chart a pie: the rest of this method is
		// skipped. For example, a series list of LINE then PIE yields a plot_type="Pie" chart
		// whose data has a series for each Series that has points.
		if(havePie) {
			buildPieChart(chart, titles, datas, cType);
			return chart;
		}
		
		//如果是其它数据
		String plotType = get("plotType");
		chart.setAttribute ("plot_type", plotType);
		String xAxisValue = get("xAxisValue");
		// Format codes 1 to 5 count as numeric and 6 as a date. A missing xAxisFormat gives 0,
		// which shows no X labels. rawxf keeps the original code for the tooltip builders below.
		int xf = getInt("xAxisFormat", 0);			//x轴格式
		int rawxf = xf;
		boolean xAxisShow = get("xAxisShow").equals("1");
		boolean xIsDigit = isDigit(xf);
		boolean xIsDateFormat = isDateFormat(xf);
		
		// When no title matches xAxisValue, findColumn returns 0, so the first column becomes the
		// X column.
		int x = findColumn(xAxisValue, titles);
		
		//获取相同Y轴刻度值
		String sameAxisScale = get("sameScale");
		boolean sameScale = (sameAxisScale != null && sameAxisScale.equals("1")) ? true : false;
		
		// Zero means unstacked. Codes 1 to 4 pick the Y-scale mode set on the first axis further
		// down.
		int overLap = getInt("yOverlap", 0);			//用于判断是否堆积图，非堆积图overLap=0;
		
		// Any stacking or overlay mode forces one shared Y range across all series.
		if(overLap != 0) sameScale = true;
		
		//如果 X 轴为数字或者是散点图，则先取出最大最小值
		if(plotType.equals("Scatter") || xIsDigit && xRageSetted == false) {
			// Runs for scatter plots, or when the X format is numeric. Cells that fail to parse
			// are skipped. For example, an X column holding "3", "", "7" and "1" gives minX 1,
			// maxX 7 and xRageSetted true, and those values later bound the X scale.
			for(int m = 0; m < datas.length; m ++) {
				for(int n = 0; n < datas[m].length; n ++) 
					if(n == x) {
						try {
							cur = Double.parseDouble(datas[m][n]);
							if(xRageSetted) {
								maxX = cur > maxX ? cur : maxX;
								minX = cur < minX ? cur : minX;
							} else {
								minX = maxX = cur;
								xRageSetted = true;
							}
						} catch (Exception e) {}
					}
			}
		}
		//如果 Y 轴具有相同的刻度，则先计算出最大最小值
		double settedMax = 0;
		// By operator precedence this means sameScale, or else a single series that has no
		// yAxisStart. yColPos collects, per series, the data column to scan, with -1 meaning skip.
		if(sameScale || series.length == 1 && series[0].get("yAxisStart").length() == 0) {
			int yColPos[] = new int[series.length];
			for(int i = 0; i < yColPos.length; i ++) {
				// Series whose Y format is not numeric (codes 1 to 5) are left out of the shared
				// range.
				int yf = series[i].getInt("yAxisFormat", 0);
				if(isDigit(yf)) {
					if(series[i].get("yAxisMax").length() > 0) {
						try {
							cur = Double.parseDouble(series[i].get("yAxisMax"));
							if(cur > maxY) {
								maxY = cur;
								settedMax = cur;
							}
							cur = Double.parseDouble(series[i].get("yAxisStart"));
							if(cur < minY)
								minY = cur;
						} catch (Exception e) {
							yColPos[i] = findColumn(series[i].get("yAxisValue"), titles);
						}
						yColPos[i] = -1;
					} else {
						// With no explicit yAxisMax, the series' Y column is scanned from the
						// data.
						yColPos[i] = findColumn(series[i].get("yAxisValue"), titles);
					}
				} else
					yColPos[i] = -1;
			}
			
			// Every parsable cell in the chosen columns widens the range. The first value seeds
			// both minY and maxY, and unparsable cells are ignored.
			for(int m = 0; m < datas.length; m ++) {
				for(int n = 0; n < yColPos.length; n ++) {
					if(yColPos[n] == -1)
						continue;
					try {
						cur = Double.parseDouble(datas[m][yColPos[n]]);
						if(yRangeSetted) {
							maxY = cur > maxY ? cur : maxY;
							minY = cur < minY ? cur : minY;
						} else {
							maxY = cur;
							minY = cur;
							yRangeSetted = true;
						}
					} catch (Exception e) {}
				}
			}
			
			// Pads the range by 20 percent away from zero and then rounds outward. A max of 87
			// becomes ceil(104.4) = 105, and a max of -50 becomes ceil(-41.67) = -41. A min of 12
			// becomes floor(10) = 10, and a min of -30 becomes -36. The max step is skipped when
			// maxY equals an explicit yAxisMax.
			if(settedMax != maxY) maxY = Math.ceil(maxY > 0 ? maxY * 1.2 : maxY / 1.2);
			minY = Math.floor(minY < 0 ? minY * 1.2 : minY / 1.2);
		}
		
		//计算左右两侧Y轴标签所需的宽度
		int[] leftLen  = new int[1];
		// One-element arrays act as out-parameters: getYLabelsLen writes the summed left and right
		// label widths in pixels into them.
		int[] rightLen = new int[1];
		getYLabelsLen(titles, datas, leftLen, rightLen, sameScale);
		chart.setAttribute("leftLen", String.valueOf(leftLen[0]));
		chart.setAttribute("rightLen", String.valueOf(rightLen[0]));
		
		int view3DDepth = getInt("view3DDepth", 0);
		int showGrid = getInt("showGrid", 0);
		boolean showGridX = false;
		boolean showGridY = false;
		// showGrid codes: 0 shows no grid, 1 shows both, 2 shows X only and 3 shows Y only. Any
		// other value leaves both grids off.
		switch (showGrid) {
			case 0:
				showGridX = false;
				showGridY = false;
				break;
			case 1:
				showGridX = true;
				showGridY = true;
				break;
			case 2:
				showGridX = true;
				showGridY = false;
				break;
			case 3:
				showGridX = false;
				showGridY = true;
				break;
		}
		String gridLineColor = get("gridColor");
		// A missing or empty gridColor falls back to black for every grid line.
		if(gridLineColor == null || gridLineColor.length() < 1)
			gridLineColor = "black";
		
		// The default width is 1, and only a width above 1 produces the named line style further
		// down.
		int lineWidth = getInt("lineWidth", 1);			//折线线宽
		
		
		// Collects named style elements as the series are built. It is attached to the chart only
		// if something was added to it.
		Element styles = new Element("styles");
		
		//若当前图表有折线的话，需要设置显示Tooltip
		/* 
		<data_plot_settings>
        	<line_series>
            	<marker_settings enabled="false"/>
            </line_series>
        </data_plot_settings>
		 */
		Element dataPlotSettings = new Element("data_plot_settings");
		// Any nonzero depth turns on 3D mode. The Overlay and SortedOverlay modes (overLap 2 or 3)
		// also get z_aspect 1 and z_padding 0.3.
		if(view3DDepth != 0) {
			Attribute attr = new Attribute("enable_3d_mode", "True");
			if(overLap == 2 || overLap == 3) {
				dataPlotSettings.setAttribute("z_aspect", "1");
				dataPlotSettings.setAttribute("z_padding", "0.3");
			}
			dataPlotSettings.setAttribute(attr);
		}
		
		boolean haveLine = false;
		ChartType ct = null;
		// haveLine becomes true if any series is a plain, spline or step line. The loop after it
		// does the same for the two range-area types.
		for (int i = 0; i < series.length; i ++) {
			ct = series[i].type;
			if(ct == ChartType.LINE || ct == ChartType.SPLINE || ct == ChartType.STEP_LINE) {
				haveLine = true;
				break;
			}
		}
		
		boolean haveRange = false;
		ct = null;
		for (int i = 0; i < series.length; i ++) {
			ct = series[i].type;
			if(ct == ChartType.RANGE_AREA || ct == ChartType.RANGE_SPLINE_AREA) {
				haveRange = true;
				break;
			}
		}
		// With tooltips on, line markers have no border or fill but regain their fill on hover.
		// With tooltips off, markers are disabled outright.
		if(haveLine) {
			Element lineSeries = new Element("line_series");
			Element markerSettings = new Element("marker_settings");
			if(dataTooltip.length() > 0) {
				Element border = new Element("border");
				border.setAttribute("enabled", "false");
				markerSettings.addContent(border);
				
				Element fill = new Element("fill");
				fill.setAttribute("enabled", "false");
				
				Element states = new Element("states");
				Element hover = new Element("hover");
				Element ifill = new Element("fill");
				states.addContent(hover);
				ifill.setAttribute("enabled", "true");
				hover.addContent(ifill);
				
				markerSettings.addContent(states);
				markerSettings.addContent(fill);
			} else
				markerSettings.setAttribute("enabled", "false");
			lineSeries.addContent(markerSettings);
			dataPlotSettings.addContent(lineSeries);
		}
		// Range areas get separate tooltips for the start and end values. Y adds the start line
		// and Z adds the end line. {%endname} is filled from the endname attribute that each range
		// series defines further down.
		if(haveRange){
			Element rangeSeries = new Element("range_area_series");
			Element tooltipS = new Element("tooltip_settings");
			Element startPoint = new Element("start_point");	
			Element tooltipE = new Element("tooltip_settings");	
			Element endPoint = new Element("end_point");
			
			if(dataTooltip.length() <= 0) {
				tooltipS.setAttribute(new Attribute("enabled", "false"));
				tooltipE.setAttribute(new Attribute("enabled", "false"));
			} else {
				tooltipS.setAttribute(new Attribute("enabled", "True"));
				tooltipE.setAttribute(new Attribute("enabled", "True"));	
				String formatText = "";
				if(dataTooltip.contains("X")) {
					// For categories, the X part is just the formatted name. For scatter or
					// numeric X, it is prefixed with the column title. For example, with format 5
					// it becomes "Month:{%XValue}{numDecimals:0,thousandsSeparator:}".
					if(!plotType.equals("Scatter") && !xIsDigit) 
						formatText = getFormateString("{%Name}", rawxf);
					else 
						formatText = xAxisValue + ":" + getFormateString("{%XValue}", rawxf);
				}
				if(dataTooltip.contains("Y")) {
					String formatTextS = formatText + ("\n{%SeriesName}: {%YRangeStart}{numDecimals:2}");
					Element format = new Element("format");
					format.setText(formatTextS);
					tooltipS.addContent(format);
					startPoint.addContent(tooltipS);
					rangeSeries.addContent(startPoint);
				}
				if(dataTooltip.contains("Z")) {
					Element format = new Element("format");
					String formatTextE = formatText + ("\n{%endname}: {%YRangeEnd}{numDecimals:2}");
					format.setText(formatTextE);
					tooltipE.addContent(format);
					endPoint.addContent(tooltipE);
					rangeSeries.addContent(endPoint);
				}
				dataPlotSettings.addContent(rangeSeries);
			}
		}
		/**
		 * 设置折线线宽
		 * <line_series style="lineWidthStyle">
			</line_series>
			
			<styles> 
				<line_style name="lineWidthStyle">
					<line thickness="5"/>
				</line_style>
			</styles>
		 */
		if(lineWidth > 1) {
			// This adds a second line_series block to data_plot_settings, pointing at
			// lineWidthStyle. For example, lineWidth 3 defines <line thickness="3"/> inside that
			// style in styles.
			Element lineSeries = new Element("line_series");
			Element lineStyle = new Element("line_style");
			Attribute attr = new Attribute("name", "lineWidthStyle");
			lineStyle.setAttribute(attr);
			Element line = new Element("line");
			line.setAttribute(new Attribute("thickness", String.valueOf(lineWidth)));
			lineStyle.addContent(line);
			
			styles.addContent(lineStyle);
			lineSeries.setAttribute(new Attribute("style", "lineWidthStyle"));
			dataPlotSettings.addContent(lineSeries);
		}
		chart.addContent(dataPlotSettings);
		
		
		Element chartSettings = new Element("chart_settings");
		//图表的title设置
		/*
			<title>
				<text>SE系列产品日均销量</text>
			</title>
		 */
		Element title = new Element("title");
		// An empty or missing Title disables the title element instead of leaving it out.
		String titleText = get("Title");
		if(titleText != null && titleText.length() > 0) {
			chartTitle.setText(titleText);
			title.addContent(chartTitle);
		} else
			title.setAttribute(new Attribute("enabled", "false"));
		chartSettings.addContent(title);
		
		//设置背景颜色
		Element chartBackground = new Element("chart_background");
		// The background fill always uses the fixed white chartBackgroundColor. The hidden X axis
		// below reuses that colour.
		Element fill = new Element("fill");
		fill.setAttribute(new Attribute("enabled", "true"));
		fill.setAttribute(new Attribute("type", "Solid"));
		fill.setAttribute(new Attribute("color", chartBackgroundColor));
		chartBackground.addContent(fill);
		chartSettings.addContent(chartBackground);
		
		// Only the exact string "true" shows the legend. The same test later decides how series
		// are named and grouped onto Y axes. Legend attribute values are copied as given, with
		// anchor used for Float positions and align used otherwise.
		String legendShow = get("legendShow");
		if(legendShow.equals("true")) {
			Element legend = new Element("legend");
			legend.setAttribute(new Attribute("enabled", "True"));
			String legendPosition = get("legendPosition");
			legend.setAttribute(new Attribute("position", legendPosition));
			if(legendPosition.equals("Float")) {
				String legendAnchor = get("legendAnchor");
			    legend.setAttribute(new Attribute("anchor", legendAnchor));
			} else {
				String legendAlign = get("legendAlign");
			    legend.setAttribute(new Attribute("align", legendAlign));
			}
			String legendInside = get("legendInside");
			legend.setAttribute(new Attribute("inside_dataplot", legendInside));
			String legendAlignBy = get("legendAlignBy");
			legend.setAttribute(new Attribute("align_by", legendAlignBy));
			String legendColumns = get("legendColumns");
			legend.setAttribute(new Attribute("Columns", legendColumns));
			
			Element legendTitle = new Element("title");
			legendTitle.setAttribute(new Attribute("enabled", "false"));
			legend.addContent(legendTitle);
			chartSettings.addContent(legend);
		}
		// no_border removes the chart background border and adds an inside margin of 8.
		if("true".equals(get("no_border"))){
			Element border = new Element("border");
			border.setAttribute(new Attribute("enabled", "False"));
			chartBackground.addContent(border);
			
			Element insideMargin = new Element("inside_margin");
			insideMargin.setAttribute("all", "8");// 默认值
			chartBackground.addContent(insideMargin);
		}
		/**
		 * <axes>
                <x_axis>
                    <labels{enabled="False"}>
                        <format>{%Value}{numDecimals:7,thousandsSeparator:,}</format>
                    </labels>
                    <scale minimum="1" maximum="2"/>
                    <title{enabled="False"}>
						<text>时间</text>
					</title>
                    <minor_tickmark enabled="False"/>
                    <line enabled="False"/>
                </x_axis>
                <y_axis>
                    <scale maximum="1024.0" minimum="-1.0" type="Linear"/>
                    <labels>
                        <format>{%Value}</format>
                    </labels>
                    <title{enabled="False"}>
						<text>血压</text>
					</title>
                    <line enabled="False" color="#C71585"/>
                    <major_grid><effects enabled="False"/></major_grid>
                    <minor_grid><effects enabled="False"/></minor_grid>
                </y_axis>
            </axes>
		 */
		Element axis = new Element("axes");
		Element xAxis = new Element("x_axis");
		if(get("tickmarksPlacement").equals("Center"))
			xAxis.setAttribute("tickmarks_placement", "Center");
		Element xZeroLine = new Element("zero_line");
		xZeroLine.setAttribute("enabled", "False");
		xAxis.addContent(xZeroLine);
		
		Element xScale = null;
		
		// Format 0 gives labels enabled="False". Otherwise the label format text comes from
		// getFormateString with the X code, and the rotation is taken from xAxisAngle.
		Element labels = getAxisLabelFormat(xf);
		labels.setAttribute("rotation", get("xAxisAngle"));
		xAxis.addContent(labels);
		// A visible axis gets a title from xTitle, with <sup> markup turned into superscript
		// digits. A hidden axis keeps its labels, but paints them in the background colour and
		// disables title, tick marks and line.
		if(xAxisShow) {
			String xTitle = get("xTitle");
			// This reuses the title variable. The chart title element was attached earlier, so
			// reassigning the variable does not detach it.
			title = new Element("title");
			if(xTitle.length() > 0) {
				title = new Element("title");
				Element xTitleText = new Element("text");
				xTitleText.setText(replaceSup(xTitle));
				title.addContent(xTitleText);
			}
			else
				title.setAttribute("enabled", "False");
			xAxis.addContent(title);
		} else {
			Element font = new Element("font");
			font.setAttribute("color", chartBackgroundColor);
			labels.addContent(font);
			
			Element title1 = new Element("title");
			title1.setAttribute("enabled", "False");
			xAxis.addContent(title1);
			
			Element minorTickmark = new Element("minor_tickmark");
			minorTickmark.setAttribute("enabled", "False");
			xAxis.addContent(minorTickmark);
			
			Element majorTickmark = new Element("major_tickmark");
			majorTickmark.setAttribute("enabled", "False");
			xAxis.addContent(majorTickmark);
			
			Element line = new Element("line");
			line.setAttribute("enabled", "False");
			xAxis.addContent(line);
		}
		
		// getAxisXScale returns a new scale element on every path, so it is always added. Date
		// format 6 switches it to DateTime with zero edge offsets and marks the chart as having a
		// date axis.
		xScale = getAxisXScale(maxX, minX, xRageSetted);
		if(xScale != null) {
			if(xIsDateFormat) {
				xScale.setAttribute("type", "DateTime");
				xScale.setAttribute("minimum_offset", "0.0");			//去除分类数据与边界的差值
				xScale.setAttribute("maximum_offset", "0.0");
				haveDateTime = true;
			}
			xAxis.addContent(xScale);
		}
		setGridColor(showGridX, xAxis, gridLineColor);
		axis.addContent(xAxis);
		
		// The plot area border is off. innerColor gives a solid fill, and when it is missing the
		// fill is disabled. Effects stay on only when both grids are shown.
		Element dataPlotBackground = new Element("data_plot_background");
		fill = new Element("fill");
		Element border = new Element("border");
		border.setAttribute(new Attribute("enabled", "False"));
		dataPlotBackground.addContent(border);
		String color = get("innerColor");
		if(color != null && !color.equals("")) {
			fill.setAttribute(new Attribute("type", "Solid"));
			fill.setAttribute(new Attribute("color", color));
		} else 
			fill.setAttribute(new Attribute("enabled", "false"));
		dataPlotBackground.addContent(fill);
		if(!showGridX || !showGridY) {
			Element effects = new Element("effects");
			effects.setAttribute(new Attribute("enabled", "false"));
			dataPlotBackground.addContent(effects);
		}
		chartSettings.addContent(dataPlotBackground);
		chartSettings.addContent(axis);
		chart.addContent(chartSettings);
		
		/*
		  <extra>
                <y_axis enabled="false" name="yaxis2" position="Opposite">
        			<scale maximum="1024.0" minimum="-1.0" type="Linear"/>
                    <title><text>胆固醇</text></title>
        		</y_axis>
            </extra>
		 */
		Element extra = new Element("extra");
		// Secondary Y axes go into extra, which joins the axes element only when there is more
		// than one series.
		if(series.length > 1)
			axis.addContent(extra);
		/*
		<data>
                <series name="收缩压" id="s2" color="#FFC0CB" y_axis="yaxis5b0">
                    <point name="1" y="70.0"/>
            		<point name="2" y="65.0"/>
            		<point name="5" y="12.0"/>
                    <style name="lineColor1"></style>
                </series>
            </data>
		 */
		Element data = new Element("data");
		Series[] allSeries = series;
		boolean yIsDateFormat = false;
		// axisIndexOf[j] is the first series with the same yAxisTitle and yAxisPosition as series
		// j, and axisSeriesCount counts the series in each group under that first index. For
		// example, titles A, B, A at the same position give [0,1,0] and counts [2,1,0].
		int axisIndexOf[] = new int[series.length];
		int axisSeriesCount[] = new int[series.length];
		//获取相同坐标或分类轴的入标索引值
		if(legendShow.equals("true")) {
			// A series always matches itself at the latest, so each axisIndexOf entry is at most
			// its own index. Resetting count j here cannot undo an earlier increment, because only
			// series at j or later can have j as their group leader.
			for(int j = 0; j < series.length; j ++) {
				axisSeriesCount[j] = 0;
				for(int i = 0; i < series.length; i ++) {
					if(allSeries[j].get("yAxisTitle").equals(allSeries[i].get("yAxisTitle")) 
							 && allSeries[j].get("yAxisPosition").equals(allSeries[i].get("yAxisPosition")) ) {
						axisIndexOf[j] = i; 
						axisSeriesCount[i] += 1;
						break;
					}
				}
			}
		}
		else {
			// Without a legend, every series is its own group with its own axis.
			for(int j = 0; j < series.length; j ++) {
				axisIndexOf[j] = j;
				axisSeriesCount[j] = 1;
			}
		}
		
		int yf = 0;
		int iaxis = 0;
		// Each pass builds one series element and, for the first series of a group, that group's Y
		// axis.
		for(int j = 0; j < series.length; j ++) {
			yf = allSeries[j].getInt("yAxisFormat", 0);
			yIsDateFormat = isDateFormat(yf);
			Element seriesE = new Element("series");
			
			//系列名称：显示图例时取图例标题，否则取Y轴标题
			if(legendShow.equals("true"))
				seriesE.setAttribute(new Attribute("name", replaceSup(allSeries[j].get("yLegendTitle"))));
			else
				seriesE.setAttribute(new Attribute("name", replaceSup(allSeries[j].get("yAxisTitle"))));
			seriesE.setAttribute(new Attribute("id", "s" + allSeries[j].getIndex()));
			seriesE.setAttribute(new Attribute("color", allSeries[j].get("yAxisColor")));
			cType = allSeries[j].type;
			// Sets the series type attribute. The pie and doughnut cases set plot_type on the
			// chart instead, but those never reach here because the pie path returned earlier.
			setChartType(chart, seriesE, allSeries[j].getChartType(), xIsDigit, xIsDateFormat);
			/*<tooltip enabled="true">
		             <format>Series: {%SeriesName} {%Name}{%YValue}{numDecimals:2}</format>
		          </tooltip>*/
			Element tooltip = new Element("tooltip");
			// The tooltip text is assembled from the flag letters. For example, "XY" with X column
			// Month, category X and Y format 1 gives "Month:{%Name}", then a newline, then
			// "{%SeriesName}:{%YValue}{numDecimals:2,thousandsSeparator:}".
			if(dataTooltip.length() <= 0) {
				tooltip.setAttribute(new Attribute("enabled", "false"));
			} else {
				tooltip.setAttribute(new Attribute("enabled", "True"));
				Element format = new Element("format");
				String formatText = "";
				if(dataTooltip.contains("X")) {
					if(!plotType.equals("Scatter") && !xIsDigit) 
						formatText = xAxisValue + ":" + getFormateString("{%Name}", rawxf);
					else 
						formatText = xAxisValue + ":" + getFormateString("{%XValue}", rawxf);
				}
				if(dataTooltip.contains("Y")) {
					formatText += ("\n{%SeriesName}:" + getFormateString("{%YValue}", yf));
				}
				// The bubble size line is labelled with the attAxisValue column title.
				if(cType == ChartType.BUBBLE && dataTooltip.contains("Z")) {
					formatText += ("\n" + allSeries[j].get("attAxisValue") + ":{%BubbleSize}");
				}
				// Defines the endname attribute used by the range_area_series tooltip format. It
				// is added only when tooltips are on.
				if(series[j].type == ChartType.RANGE_AREA || series[j].type == ChartType.RANGE_SPLINE_AREA){
					//范围区域图的结束值名称，供Tooltip中的{%endname}使用
					Element attributes = new  Element("attributes");
					Element attributesEnd = new Element("attribute");
					attributesEnd.setAttribute (new Attribute("name", "endname"));
					attributesEnd.setText (allSeries[j].get("attAxisValue"));
					attributes.addContent (attributesEnd);
					seriesE.addContent(attributes);
				}
				format.setText(formatText);
				tooltip.addContent(format);
			}
			
			seriesE.addContent(tooltip);
			
			// count is the number of points that carry a value. Bubble and range series read their
			// second value column from attAxisValue, and any title that does not match resolves to
			// column 0.
			int count = 0;
			if(cType == ChartType.BUBBLE) 
				count = createPointsBubble(seriesE, datas, x, findColumn(allSeries[j].get("yAxisValue"), titles), findColumn(allSeries[j].get("attAxisValue"), titles), plotType);
			else if(cType == ChartType.RANGE_AREA || cType == ChartType.RANGE_SPLINE_AREA)
				count = createPointsRANGE_AREA(seriesE, datas, x, findColumn(allSeries[j].get("yAxisValue"), titles),
						findColumn(allSeries[j].get("attAxisValue"), titles));
			else
				count = createPoints(seriesE, datas, x, findColumn(allSeries[j].get("yAxisValue"), titles), plotType);
			
			// Series with values are inserted at the front, and empty ones are appended. For
			// example, s0 and s1 with data plus an empty s2 come out as s1, s0, s2.
			if(count != 0)
				data.addContent(0, seriesE);
			else
				data.addContent(seriesE);
			
			// The axis reference is "yaxis" plus id, a dash and the group leader's index, and with
			// a shared scale every series points at axis 0. With id 5 and groups [0,1,0] this
			// gives yaxis5-0, yaxis5-1, yaxis5-0, which match the names given to the axes below.
			Attribute attr = new Attribute("y_axis", "yaxis" + id + "-" + (sameScale ? 0 : axisIndexOf[j]));
			seriesE.setAttribute(attr);
			
			//为共用坐标轴的一组系列创建Y轴
			if(serchJ(j, axisIndexOf) ) {
			    Element yAxis = new Element("y_axis");
				
				Element yZeroLine = new Element("zero_line");
				yZeroLine.setAttribute("enabled", "False");
				yAxis.addContent(yZeroLine);
				
				yAxis.setAttribute("name", "yaxis" + id + "-" + j);
				
				// An empty yAxisTitle disables the title. When a colour is set, the title is bold,
				// and without a legend the title font and a new axis line take that colour.
				title = new Element("title");
				if(allSeries[j].get("yAxisTitle").equals("")){
					title.setAttribute(new Attribute("enabled", "false"));
				} else {
					if(allSeries[j].get("yAxisColor").length() > 0) {
						Element font = new Element("font");
						if(!legendShow.equals("true")) {
							font.setAttribute(new Attribute("color", allSeries[j].get("yAxisColor")));
							//左侧坐标轴增加横线
							Element line = new Element("line");
							line.setAttribute(new Attribute("color", allSeries[j].get("yAxisColor")));
							yAxis.addContent(line);
						}
						font.setAttribute(new Attribute("bold", "True"));
						title.addContent(font);
					}
					Element rtext = new Element("text");
					rtext.setText(replaceSup(allSeries[j].get("yAxisTitle")));
					title.addContent(rtext);
				}
				yAxis.addContent(title);
				
				// Only the group's first series reaches this code, so it alone gets the named
				// lineColor style and its style attribute. Other members keep just their color
				// attribute.
				if(allSeries[j].get("yAxisColor").length() > 0) {
					styles.addContent(setSeriesColor(seriesE, yAxis, "lineColor" + j, allSeries[j].get("yAxisColor"), allSeries[j].getChartType()));
				}
				
				Element ylabels = getAxisLabelFormat(yf);
				yAxis.addContent(ylabels);
				
				// getAxisYScale writes explicit bounds, or the shared minY and maxY when the scale
				// is shared and linear. The steps below then decide which bounds survive.
				Element scale = getAxisYScale(allSeries[j], maxY, minY, sameScale);
				if(scale != null) {
					// Stacking mode is set only on the first series' axis. Codes 1 to 4 map to
					// Stacked, Overlay, SortedOverlay and PercentStacked.
					if(j == 0 && overLap > 0) {
						if(overLap == 1)
							scale.setAttribute("mode", "Stacked");
						else if(overLap == 2) {
							scale.setAttribute("mode", "Overlay");
						} else if(overLap == 3) {
							scale.setAttribute("mode", "SortedOverlay");
						} else if (overLap == 4) {
							scale.setAttribute("mode", "PercentStacked");
						}
					}
					// A date-formatted Y axis becomes DateTime, loses its minimum, and marks the
					// chart for the date locale block.
					if(yIsDateFormat) {
						if(scale != null) {
							scale.setAttribute("type", "DateTime");
							scale.removeAttribute("minimum");
						}
						haveDateTime = true;
					}
					// Bounds stay only if the series configured them. A shared scale or plain
					// stacking removes both bounds regardless.
					if(allSeries[j].get("yAxisStart").length() == 0)
						scale.removeAttribute("minimum");
					
					if(allSeries[j].get("yAxisMax").length() == 0)
						scale.removeAttribute("maximum");
					
					if(sameScale || overLap == 1) {
						scale.removeAttribute("maximum");
						scale.removeAttribute("minimum");
					}
					// An axis that serves a single series with no values falls back to a 0 to 1
					// range for any bound still missing.
					if(axisSeriesCount[j] == 1 && count == 0) {
						if(scale.getAttribute("minimum") == null)
							scale.setAttribute("minimum", "0");
						if(scale.getAttribute("maximum") == null)
							scale.setAttribute("maximum", "1");
					}
					yAxis.addContent(scale);
				}
				// yAxisPosition "1" disables the axis, "2" puts it on the opposite side, and
				// anything else gives Normal.
				if(allSeries[j].get("yAxisPosition").equals("1")) {
					yAxis.setAttribute(new Attribute("enabled", "false"));
				} else if(allSeries[j].get("yAxisPosition").equals("2")) {
					yAxis.setAttribute(new Attribute("position", "Opposite"));
				} else {
					yAxis.setAttribute(new Attribute("position", "Normal"));
				}
				setGridColor(showGridY, yAxis, gridLineColor);
				// The first axis created goes into axes and every later one into extra. Without a
				// legend that is series 0, which is always its own group leader. With a legend,
				// the iaxis counter marks the first group.
				if(!legendShow.equals("true")) {
					if(j == 0)
						axis.addContent(yAxis);
					else 
						extra.addContent(yAxis);
				}else{
					if(iaxis == 0) {
						axis.addContent(yAxis);
						iaxis ++;
					}else
						extra.addContent(yAxis);
				}
			}
		}
		//只有 style 中有子级才构建
		if(styles.getChildren().size() > 0)
			chart.addContent(styles);
		chart.addContent(data);
	    // build reads this after the method returns and adds the date_time_format locale block.
	    if(haveDateTime)
			localization = "dateTime";
		return chart;
	}
	
	//如果是饼图或甜甜圈以下数据格式成立
	protected void buildPieChart(Element chart, String[] titles, String[][] datas,ChartType type) {
		// type is the first pie or doughnut series found by buildChartElement, and it sets the
		// chart-level plot_type for every series drawn here.
		Attribute att = null;
		switch (type) {
			case PIE:
				att = new Attribute("plot_type", "Pie");
				break;
			case DOUGHNUT:
				att = new Attribute("plot_type", "Doughnut");
				break;
			default:
				att = new Attribute("plot_type", "Pie");
		}
		chart.setAttribute(att);
		Element dataPlotSettings = new Element("data_plot_settings");
		// 3D mode is turned off only by a missing view3DDepth or the exact string "0".
		String view3DDepth = get("view3DDepth");
		if(view3DDepth != null && !view3DDepth.equals("0")){
			att = new Attribute("enable_3d_mode", "True");
			dataPlotSettings.setAttribute(att);
		}
		// Palettes are applied per point, so each slice is coloured separately.
		Element pieSeries = new Element("pie_series");
		
		//<pie_series apply_palettes_to="Points">
		pieSeries.setAttribute("apply_palettes_to", "Points");
		
		//<pie_style><effects enabled="false"/></pie_style>
		Element pieStyle = new Element("pie_style");
		Element effects = new Element("effects");
		effects.setAttribute("enabled", "false");
		pieStyle.addContent (effects);
		pieSeries.addContent(pieStyle);
		
		//增加饼图Tooltip
		Element tooltip = new Element("tooltip_settings");
		// With tooltips on, the format is fixed: series name, slice name, value, and percentage of
		// series to two decimals, each on its own line.
		String dataTooltip = get("dataTooltip");
		if(dataTooltip.length() <= 0){
			tooltip.setAttribute(new Attribute("enabled", "false"));
		} else {
			tooltip.setAttribute(new Attribute("enabled", "True"));
			Element format = new Element("format");
			format.setText("{%SeriesName}\n{%Name}\n{%Value}\n{%YPercentOfSeries}{numDecimals:2}%");
			tooltip.addContent(format);
		}
		pieSeries.addContent(tooltip);
		
		dataPlotSettings.addContent(pieSeries);
		chart.addContent(dataPlotSettings);
		Element chartSettings = new Element("chart_settings");
		
		//图表的title设置
		Element chartTitle = new Element("text");
		Element title = new Element("title");
		String titleText = get("Title");
		if(titleText != null && titleText.length() > 0) {
			chartTitle.setText(titleText);
			title.addContent(chartTitle);
		}
		else
			title.setAttribute(new Attribute("enabled", "false"));
		chartSettings.addContent(title);
		
		String legendShow = get("legendShow");
		if(legendShow.equals("true")) {
			Element legend = new Element("legend");
			legend.setAttribute(new Attribute("enabled", "True"));
			String legendPosition = get("legendPosition");
			legend.setAttribute(new Attribute("position", legendPosition));
			if(legendPosition.equals("Float")) {
				String legendAnchor = get("legendAnchor");
			    legend.setAttribute(new Attribute("anchor", legendAnchor));
			} else {
				String legendAlign = get("legendAlign");
			    legend.setAttribute(new Attribute("align", legendAlign));
			}
			String legendInside = get("legendInside");
			legend.setAttribute(new Attribute("inside_dataplot", legendInside));
			String legendAlignBy = get("legendAlignBy");
			legend.setAttribute(new Attribute("align_by", legendAlignBy));
			String legendColumns = get("legendColumns");
			legend.setAttribute(new Attribute("Columns", legendColumns));
			
			Element legendTitle = new Element("title");
			legendTitle.setAttribute(new Attribute("enabled", "false"));
			legend.addContent(legendTitle);
			chartSettings.addContent(legend);
		}
		
		chart.addContent(chartSettings);
		Element data = new Element("data");
		Series[] allSeries = series;
		int maxCount = 0, count;
		// Each series reads its values from its own yAxisValue column, but all series share the
		// chart-level xAxisValue column for slice names. Series with no usable rows are left out
		// of data.
		for(int j = 0; j < series.length; j ++) {
			// This local name hides the series field, which is why the field is written as
			// this.series below.
			Element series = new Element("series");
			count = createPointsPie(series, datas, findColumn(get("xAxisValue"), titles), findColumn(allSeries[j].get("yAxisValue"), titles));
			if(count > 0) {
				series.setAttribute(new Attribute("name", replaceSup(allSeries[j].get("yAxisTitle"))));
				series.setAttribute(new Attribute("id", "s" + allSeries[j].getIndex()));
				data.addContent(series);
			}
			if(count > maxCount)
				maxCount = count;
		}
		
		//数据点不多时显示数据标签（单系列不超过40个，多系列不超过20个）
		boolean labelShow = false;
		// Slice labels appear only when data is sparse. For example, one series with 35 points
		// gets labels, but two series whose largest has 25 points get none.
		if(this.series.length == 1 && maxCount > 0 && maxCount <= 40) {
			labelShow = true;
		} else if(this.series.length > 1 && maxCount > 0 && maxCount <= 20){
			labelShow = true;
		}
		if(labelShow) {
			/*增加<connector enabled="True" thickness="1"/>*/
			if(this.series.length == 1) {
				// The connector and label elements go into pieSeries, which is already attached
				// through data_plot_settings, so they still appear in the output.
				Element connector = new Element("connector");
				connector.setAttribute(new Attribute("enabled", "True"));
				connector.setAttribute(new Attribute("thickness", "1"));
				pieSeries.addContent(connector);
			}
			/*<label_settings enabled="True" mode="outside">
					 <format>{%YPercentOfSeries}{numDecimals:1}%</format>
		          </label_settings> */
			Element labelSettings = new Element("label_settings");
			labelSettings.setAttribute(new Attribute("enabled", "True"));
			labelSettings.setAttribute(new Attribute("mode", "outside"));
			if(this.series.length == 1) {
				labelSettings.setAttribute(new Attribute("mode", "outside"));
			} else {
				// With several series, labels are drawn in white with a drop shadow, centred on
				// the slice with no padding.
				Element font = new Element("font");
				font.setAttribute(new Attribute("color", "White"));
				
				Element effectsFont = new Element("effects");
				Element dropShadow = new Element("drop_shadow");
				dropShadow.setAttribute("enabled", "True");
				
				effectsFont.addContent(dropShadow);
				font.addContent(effectsFont);
				labelSettings.addContent(font);
				
				Element position = new Element("position");
				position.setAttribute(new Attribute("anchor", "Center"));
				position.setAttribute(new Attribute("valign", "Center"));
				position.setAttribute(new Attribute("halign", "Center"));
				position.setAttribute(new Attribute("padding", "0"));
				labelSettings.addContent(position);
			} 
			Element format = new Element("format");
			format.setText("{%YPercentOfSeries}{numDecimals:1}%");
			labelSettings.addContent(format);
			pieSeries.addContent(labelSettings);
		}
		chart.addContent(data);
		
	}
	
	//创建饼图的数据点,同时返回数据点的个数
	protected int createPointsPie(Element series, String[][] datas, int x, int y) {
		// A row becomes a slice only when both its name and value cells are non-empty. The cells
		// are copied as raw strings, and the return value counts the slices.
		int count = 0;
		for(int k = 0; k < datas.length; k ++) {
			if(datas[k][x].length() > 0 && datas[k][y].length() > 0) {
				Element point = new Element("point");
				point.setAttribute(new Attribute("name", datas[k][x]));
				count ++;
				point.setAttribute(new Attribute("name", datas[k][x]));
				point.setAttribute(new Attribute("y", datas[k][y]));
				series.addContent(point);
			}
 		}
		return count;
	}
	
	//创建分类数据点,同时返回非空坐标点的个数
	protected int createPoints(Element series, String[][] datas, int x, int y, String plotType){
		// Rows with an empty X cell are skipped. A row with X but an empty Y cell still emits a
		// point without y, but that point is not counted. Scatter plots put X in x, and other
		// plots put it in name.
		int count = 0;
		for(int k = 0; k < datas.length; k ++) {
			if(datas[k][x].length() > 0){
				Element point = new Element("point");
				
				if(plotType.equals("Scatter"))
					point.setAttribute(new Attribute("x", datas[k][x]));
				else
					point.setAttribute(new Attribute("name", datas[k][x]));
				
				if(datas[k][y].length() > 0) {
					count ++;
					point.setAttribute(new Attribute("y", datas[k][y]));
				}
				
				series.addContent(point);
			}
 		}
		return count;
	}
	
	/**
	 * Estimates label widths in pixels. Each series adds its getPx width plus 46, less 22 when it
	 * has no yAxisTitle, to the right total for position "2" and to the left total otherwise. For
	 * example, format 5 with a max of 1234 becomes 1357.4 after padding, which formats as "1357"
	 * for 24 px, so the series adds 70, or 48 without a title.
	 */
	protected void getYLabelsLen(String[] titles, String[][] datas, int []leftLen, int []rightLen, boolean sameScale) {
		double yMaxValue = 0, yMinValue = 0;
		leftLen[0] = 0;
		rightLen[0] = 0;
		int morePx = 46, px = 0;
		if(sameScale) {
			boolean yRangeSetted = false;
			// For stacked charts, values are accumulated across numeric series within each row,
			// and the range is checked after each addition. For example, a row holding 10 and 20
			// checks 10, then 30.
			if(get("yOverlap").equals("1")) {
				for(int m = 0; m < datas.length; m ++) {
					double cur = 0;
					int i = 0, format = 0;
					for(int n = 0; n < series.length; n ++) {
						i = findColumn(series[n].get("yAxisValue"), titles);
						format = series[n].getInt("yAxisFormat", 0);
						switch (format) {
							case 1:
							case 2:
							case 4:
							case 5:
							case 20:
								try {
									cur += Double.parseDouble(datas[m][i]);
								} catch (Exception e) {}
								break;
						}
						if(yRangeSetted) {
							yMaxValue = cur > yMaxValue ? cur : yMaxValue;
							yMinValue = cur < yMinValue ? cur : yMinValue;
						} else {
							yMaxValue = yMinValue = cur;
							yRangeSetted = true;
						}
					}
				}
			} else {
				// Without stacking, the shared range covers every parsable cell of the series with
				// numeric formats 1, 2, 4, 5 or 20.
				for(int n = 0; n < series.length; n ++) {
					double cur = 0;
					int i = findColumn(series[n].get("yAxisValue"), titles);
					int format = series[n].getInt("yAxisFormat", 0);
					
					switch (format) {
						case 1:
						case 2:
						case 4:
						case 5:
						case 20:
							for(int m = 0; m < datas.length; m ++) {
								try {
									cur = Double.parseDouble(datas[m][i]);
									if(yRangeSetted) {
										yMaxValue = cur > yMaxValue ? cur : yMaxValue;
										yMinValue = cur < yMinValue ? cur : yMinValue;
									} else {
										yMaxValue = yMinValue = cur;
										yRangeSetted = true;
									}
								} catch (Exception e) {}
							}
							break;
					}
				}
			}

			double maxValue = yMaxValue, minValue = yMinValue;
			for(int n = 0; n < series.length; n ++) {
				maxValue = maxValue < yMaxValue ? yMaxValue : maxValue;
				minValue = minValue > yMaxValue ? yMaxValue : minValue;
			}
			// Adds 10 percent headroom to the shared maximum before measuring.
			maxValue *= 1.1;
			
			for(int n = 0; n < series.length; n ++) {
				int format = series[n].getInt("yAxisFormat", 0);
				px = getPx(format, maxValue, minValue);
				px += morePx;
				if(series[n].get("yAxisTitle").length() == 0){
					px -= 22;
				}
				
				if(series[n].get("yAxisPosition").equals("2"))
					rightLen[0] += px;
				else
					leftLen[0] += px;
			}
		} else {
	    	for(int n = 0; n < series.length; n ++) {
				double cur = 0;
				boolean yRangeSetted = false;
				int i = findColumn(series[n].get("yAxisValue"), titles);
				int format = series[n].getInt("yAxisFormat", 0);
				
				switch (format) {
        			case 1:
        			case 2:
        			case 4:
        			case 5:
        			case 20:
        				for(int m = 0; m < datas.length; m ++) {
        					try {
        						cur = Double.parseDouble(datas[m][i]);
        						if(yRangeSetted) {
        							yMaxValue = cur > yMaxValue ? cur : yMaxValue;
									yMinValue = cur < yMinValue ? cur : yMinValue;
        						} else {
        							yMaxValue = yMinValue = cur;
        							yRangeSetted = true;
        						}
        					} catch (Exception e) {}
        				}
        				break;
				}
				// Each series is measured against its own scanned range, with the same 10 percent
				// headroom.
				yMaxValue *= 1.1;
				
				px = getPx(format, yMaxValue, yMinValue);
				px += morePx;
				if(series[n].get("yAxisTitle").length() == 0){
					px -= 22;
				}
				
				if(series[n].get("yAxisPosition").equals("2"))
					rightLen[0] += px;
				else
					leftLen[0] += px;
			}
	    }
	}
	
	//返回字宽
	protected int getPx(int format, double yMaxValue, double yMinValue) {
		// Widths come from formatting the range in the axis format. Codes 6 to 10 use fixed
		// widths. Every other code, including 0 and 3, gets -9, which the caller's +46 offsets to
		// 37.
		String maxText = "", minText = "";
		int px = 0;
		switch (format) {
			case 1: {
				DecimalFormat df = new DecimalFormat("#0.00");
				maxText = df.format(yMaxValue);
				minText = df.format(yMinValue);
				if(maxText.equals("0.00") && minText.equals("0.00")) 
						px = 26;
				else 
					px = yStringLenPx(yMaxValue, yMinValue, df);
				break;
			}
			case 2: {
				DecimalFormat df = new DecimalFormat("￥#0.00");
				maxText = df.format(yMaxValue);
				minText = df.format(yMinValue);
				if(maxText.equals("￥0.00") && minText.equals("￥0.00")) 
						px = 38;
				else 
					px = 6 + yStringLenPx(yMaxValue, yMinValue, df);
				break;
			}
			case 4: {
				// A percent sign in a DecimalFormat pattern multiplies by 100, so values are
				// scaled by 0.01 before measuring. For example, 37.5 becomes "%37.50", which is 34
				// px plus 6, giving 40.
				DecimalFormat df = new DecimalFormat("%#0.00");
				maxText = df.format(yMaxValue);
				minText = df.format(yMinValue);
				if(maxText.equals("%0.00") && minText.equals("%0.00")) 
						px = 38;
				else 
					px = 6 + yStringLenPx(yMaxValue * 0.01, yMinValue * 0.01, df);
				break;
			}
			case 5: {
				DecimalFormat df = new DecimalFormat("#");
				maxText = df.format(yMaxValue);
				minText = df.format(yMinValue);
				if(maxText.equals("0") && minText.equals("0")) 
						px = 10;
				else 
					px = yStringLenPx(yMaxValue, yMinValue, df);
				break;
			}
			case 6: {	//待定
				px = 84;
				break;
			}
			case 7: {
				px = 44;	//6.2342323e7
				break;
			}
			case 8: {  //待定
				px = 103;
				break;
			}
			case 9: {  //待定
				px = 36;
				break;
			}
			case 10: {	//待定
				px = 60;
				break;
			}
			case 20: {
				DecimalFormat df = new DecimalFormat("#");
				maxText = df.format(yMaxValue);
				minText = df.format(yMinValue);
				if(maxText.equals("0") && minText.equals("0")) 
						px = 10;
				else 
					px = yStringLenPx(yMaxValue, yMinValue, df);
				break;
			}
			default: px = -9;
		}
		return px;
	}
	
	/**
	 * Measures whichever formatted bound is longer. Most characters count 6 px, while a minus
	 * sign, a decimal point and each comma count 4 px.
	 */
	protected int yStringLenPx(double y1, double y2, DecimalFormat df) {
		String str1 = df.format(y1);
		String str2 = df.format(y2);
		String str = str1.length() > str2.length() ? str1 : str2;
		int len = str.length(), lenSp = 0;
		if(str.startsWith("-")) lenSp ++;
		if(str.indexOf(".") > 0) lenSp ++;
		if(str.indexOf(",") > 0) {
			String[] ss = str.split(",");
			lenSp += ss.length - 1;
		}
		
		
		// For example, "-1234.50" has 8 characters, 2 of them narrow, giving 6*6 + 2*4 = 44.
		return (len - lenSp) * 6 + lenSp * 4;
	}
	//创建多范围数据点,同时返回非空坐标点的个数
	protected int createPointsRANGE_AREA(Element series, String[][] datas, int x, int y, int z){
		// Range points need both the start cell (y column) and the end cell (z column). When
		// either is empty, the point keeps only its name and is not counted.
		int count = 0;
		for(int k = 0; k < datas.length; k ++) {
			if(datas[k][x].length() > 0){
				Element point = new Element("point");
				
				point.setAttribute(new Attribute("name", datas[k][x]));
				if(datas[k][y].length() > 0 && datas[k][z].length() > 0) {
					count ++;
					point.setAttribute(new Attribute("start", datas[k][y]));
					point.setAttribute(new Attribute("end", datas[k][z]));
				}
				series.addContent(point);
			}
 		}
		return count;
	}
	
	//创建气泡数据点,同时返回非空坐标点的个数
	protected int createPointsBubble(Element series, String[][] datas, int x, int y, int z, String plotType){
		// Bubble points need both a Y value and a size from column z to be counted and to carry
		// values. Otherwise they keep only their X name or coordinate.
		int count = 0;
		for(int k = 0; k < datas.length; k ++) {
			if(datas[k][x].length() > 0){
				Element point = new Element("point");
				
				if(plotType.equals("Scatter"))
					point.setAttribute(new Attribute("x", datas[k][x]));
				else
					point.setAttribute(new Attribute("name", datas[k][x]));
				
				if(datas[k][y].length() > 0 && datas[k][z].length() > 0) {
					count ++;
					point.setAttribute(new Attribute("y", datas[k][y]));
					point.setAttribute(new Attribute("size", datas[k][z]));
				}
				series.addContent(point);
			}
 		}
		return count;
	}

	/**
	 * Returns the first exact title match. A missing or null name returns 0, which cannot be told
	 * apart from the first column.
	 */
	private int findColumn(String columnName, String[] columns) {
		int pos = 0;
		for(int i = 0; i < columns.length; i ++)
			if(columns[i].equals(columnName)) {
				pos = i;
				break;
			}
		return pos;
	}
	
	//返回坐标轴格式
	private Element getAxisLabelFormat(int format) {
		/*
		<labels>
				<format>{%Value}{numDecimals:7,thousandsSeparator:,}</format>
			</labels>
		 */
		Element labels = new Element("labels");
		// Format 0 disables the labels. For example, format 2 produces the text
		// "￥{%Value}{numDecimals:2,thousandsSeparator:}".
		if(format == 0) {
			Attribute attr = new Attribute("enabled", "False");
			labels.setAttribute(attr);
		} else {
			String fmt = getFormateString("{%Value}", format);
			Element formatText = new Element("format");
			formatText.setText(fmt);
			labels.addContent(formatText);
		}
		return labels;
	}
	
	//返回X轴刻度
	protected Element getAxisXScale(double maxX, double minX, boolean xRageSetted) {
		// xAxisStart selects the bounds. "0" starts at 0, or 1 on a logarithmic axis. "MinValue"
		// starts at the scanned minimum. "DefaultValue" sets no bounds. Any other value is used as
		// the minimum as written. The data maximum is added only for "0" or a literal value, and
		// only when the X range was scanned.
		Element scale = null;
		/*
		  <x_axis>
            <labels{enabled="False"}>
            	<format>{%Value}{numDecimals:7,thousandsSeparator:,}</format>
            </labels>
            <scale minimum="1" maximum="2"/>
        
            <title{enabled="False"}>
				<text>时间</text>
			</title>
					
            <minor_tickmark enabled="False"/>
            <line enabled="False"/>
           </x_axis>
		 */
		scale = new Element("scale");
		String xStart = get("xAxisStart");
		String xAxisType = get("xAxisType");
		if(xAxisType.equals("Logarithmic")) {
			scale.setAttribute(new Attribute("type", xAxisType));
		}
		if(xStart != null) {
			if(xStart.equals("0")) {
				if(xAxisType.equals("Logarithmic"))
					scale.setAttribute(new Attribute("minimum", "1"));
				else
					scale.setAttribute(new Attribute("minimum", "0"));
				if(xRageSetted)
					scale.setAttribute(new Attribute("maximum", String.valueOf(maxX)));
			} else if(xStart.equals("MinValue")){
				if(xAxisType.equals("Logarithmic")) {
					if(minX == 0) {
						scale.setAttribute(new Attribute("minimum", "1"));
					} else {
						// Truncating log10 rounds the minimum down to a power of ten. For example,
						// 350 gives log10 2.54, so n is 2 and the minimum is 100.
						int n = (int)Math.log10(minX);
						minX = Math.pow(10, n);
						scale.setAttribute(new Attribute("minimum", String.valueOf(minX)));
					}
					
				} else {
					scale.setAttribute(new Attribute("minimum", String.valueOf(minX)));
				}
			} else if(xStart.equals("DefaultValue")) {
			}else {
				scale.setAttribute(new Attribute("minimum", xStart));
				if(xRageSetted)
					scale.setAttribute(new Attribute("maximum", String.valueOf(maxX)));
			}
		}
		return scale;
	}
	/**
	 * yAxisType "1" makes the scale logarithmic. Explicit start and max values are copied first,
	 * then a shared linear scale replaces them with the computed range, written for example as
	 * "105.0".
	 */
	protected Element getAxisYScale(Series se, double maxY, double minY, boolean sameScale) {
		Element scale = new Element("scale");
		boolean LogarithmicY = se.get("yAxisType").equals("1");
		scale.setAttribute(new Attribute("type", LogarithmicY ? "Logarithmic" : "Linear"));
		if(se.get("yAxisStart").length() != 0)
			scale.setAttribute(new Attribute("minimum", se.get("yAxisStart")));
		if(se.get("yAxisMax").length() != 0)
			scale.setAttribute(new Attribute("maximum", se.get("yAxisMax")));
		if(sameScale && !LogarithmicY) {
			scale.setAttribute(new Attribute("maximum", String.valueOf(maxY)));
			scale.setAttribute(new Attribute("minimum", String.valueOf(minY)));
		}
		
		return scale;
	}
	
	/**
	 * 判断格式是否为数字格式
	 */
	private boolean isDigit(int format) {
		// Only codes 1 to 5 count as numeric here, so format 20 does not trigger X-range scanning
		// or the shared Y range.
		if(format > 0 && format < 6)
			return true;
		return false;
	}
	
	/**
	 * 判断格式式的值格式是否是日期格式
	 */
	private boolean isDateFormat(int format) {
		// Only code 6 counts as a date format.
		if(format == 6)
			return true;
		return false;
	}
	
	/**
	 * Appends formatting tokens to a placeholder. Code 6 embeds the chart's dateTimeFormat
	 * attribute. Codes without a case, such as 0, return the placeholder unchanged.
	 */
	private String getFormateString(String base, int format) {
		switch (format) {
			case 1:	//常规小数
				base = base + ("{numDecimals:2,thousandsSeparator:}");
				break;
			case 2: //人民币
				base = "￥" + base + ("{numDecimals:2,thousandsSeparator:}");
				break;
			case 3: //科学计数
				base = base +("{numDecimals:7,thousandsSeparator:,}");
				break;
			case 4: //百分比
				base = base + ("{numDecimals:2,thousandsSeparator:}%");
				break;
			case 5: //数字
				base = base + ("{numDecimals:0,thousandsSeparator:}");
				break;
			case 6:
				//日期格式取自 dateTimeFormat 属性
				String dateTimeFormatStr = get("dateTimeFormat");
				base = base + ("{dateTimeFormat:" + dateTimeFormatStr + "}");
				break;
			case 20: //千分数
				base = base + ("{numDecimals:0,thousandsSeparator:}");
				break;
		}
		return base;
	}
	
	
	//获取图表的本地化信息，默认为空；当涉及到日期格式时为"dateTime"
	protected String getLocalization() {
		// Gives subclasses the value build tests for the date locale block.
		return localization;
	}
	/**
	 * The result carries three entries: type "chart", success true, and the XML under xmlString.
	 */
	protected JSONPart JSONWrap(String xml) {
		JSONPart jp = new JSONPart(xml.length() + 100);
		jp.join("type", "chart");
		jp.join("success", true);
		jp.join("xmlString", xml);
		return jp;
	}
	
	/**
	 * Cylinder and cone series are drawn as Bar with a shape_type. LINE and any unlisted type fall
	 * through to "Line". The two pie types set plot_type on the chart instead of type on the
	 * series.
	 */
	private void setChartType(Element chart, Element series, ChartType type, boolean xIsDigit, boolean xIsDateFormat){
		Attribute att = null;
		switch (type) {
			case BAR:
				att = new Attribute("type", "Bar");
				break;
			case AREA: case SPLINE_AREA:
				att = new Attribute("type", type == ChartType.AREA ? "Area" : "SplineArea");
				break;
			case MARKER:
				att = new Attribute("type", "Marker");
				break;
			case PIE:
				att = new Attribute("plot_type", "Pie");
				break;
			case SPLINE:
				att = new Attribute("type", "Spline");
				break;
			case STEP_LINE:
				att = new Attribute("type", "StepLineForward");
				break;
			case CYLINDER: {
				att = new Attribute("type", "Bar");
				series.setAttribute(new Attribute("shape_type", "Cylinder"));
				break;
			}
			case DOUGHNUT: att = new Attribute("plot_type", "Doughnut"); break;
			case CONE: {
				att = new Attribute("type", "Bar");
				series.setAttribute(new Attribute("shape_type", "Cone"));
				break;
			}
			case BUBBLE: att = new Attribute("type", "Bubble"); break;
			case RANGE_AREA: case RANGE_SPLINE_AREA: {
				att = new Attribute("type", type == ChartType.RANGE_AREA ? "RangeArea" : "RangeSplineArea");
				break;
			}
			
			default:
				att = new Attribute("type", "Line");
		}
		
		// Only here do chart-level and series-level attributes part ways.
		if(type == ChartType.PIE || type == ChartType.DOUGHNUT)
			chart.setAttribute(att);
		else
			series.setAttribute(att);
		
	}
	
	//设置直角坐标类型图表的网格线
	private void setGridColor(boolean showGrid, Element axis, String gridLineColor) {
		// Both grid elements are appended every time, either enabled with lines or explicitly
		// disabled.
		Element majorGrid = new Element("major_grid");
		Element minorGrid = new Element("minor_grid");
		// The minor grid uses the same colour as the major grid at half opacity.
		if(showGrid) {
			Element line = new Element("line");
			line.setAttribute(new Attribute("color", gridLineColor));
			majorGrid.addContent(line);
			
			line = new Element("line");
			line.setAttribute(new Attribute("color", gridLineColor));
			line.setAttribute(new Attribute("opacity", "0.5"));
			minorGrid.addContent(line);
		} else {
			majorGrid.setAttribute(new Attribute("enabled", "False"));
			minorGrid.setAttribute(new Attribute("enabled", "False"));
		}
		axis.addContent(majorGrid);
		axis.addContent(minorGrid);
	}
	
	/**
	 * A value containing "dateTime" makes the next build add the date locale block even without a
	 * date axis.
	 */
	protected void setLocalization(String localization) {
		this.localization = localization;
	}
	
	//设置系列或点颜色，返回需要在<styles>标签之间加入的内容
	private Element setSeriesColor(Element series, Element axis, String styleName, String color, ChartType chartType) {
		// Builds a named style element matching the chart type, and points the series at it
		// through the style attribute. The caller adds the returned style to the styles element.
		Element style = null, fill = null, line = null;
		switch (chartType) {
			case BAR: case CYLINDER: case CONE: {
				style = new Element("bar_style");
				style.setAttribute(new Attribute("name", styleName));
				
				fill = new Element("fill");
				fill.setAttribute(new Attribute("color", color));
				fill.setAttribute(new Attribute("opacity", "0.8"));
				fill.setAttribute(new Attribute("type", "Solid"));
				style.addContent(fill);
				
				line = new Element("line");
				line.setAttribute(new Attribute("color", color));
				style.addContent(line);
				break;
			}
			case AREA: case SPLINE_AREA: {
				style = new Element("area_style");
				style.setAttribute(new Attribute("name", styleName));
				
				fill = new Element("fill");
				fill.setAttribute(new Attribute("color", color));
				fill.setAttribute(new Attribute("type", "Solid"));
				fill.setAttribute(new Attribute("opacity", "0.7"));
				
				line = new Element("line");
				line.setAttribute(new Attribute("color", color));
				style.addContent(line);
				style.addContent(fill);
				break;
			}
			case MARKER: {
				style = new Element("marker_style");
				style.setAttribute(new Attribute("name", styleName));
				
				fill = new Element("fill");
				fill.setAttribute(new Attribute("color", color));
				fill.setAttribute(new Attribute("type", "Solid"));
				style.addContent(fill);
				
				line = new Element("marker");
				line.setAttribute(new Attribute("type", "Circle"));
				line.setAttribute(new Attribute("size", "5"));
				style.addContent(line);
				break;
			}
			case PIE: case DOUGHNUT:
				style = new Element("pie_style");
				style.setAttribute(new Attribute("name", styleName));
				break;
			case BUBBLE: {
				style = new Element("bubble_style");
				style.setAttribute(new Attribute("name", styleName));
				style.setAttribute(new Attribute("parent", "Transparent"));
				fill = new Element("fill");
				fill.setAttribute(new Attribute("color", color));
				style.addContent(fill);
				break;
			}
			case RANGE_AREA: case RANGE_SPLINE_AREA:
				style = new Element("range_area_style");
				style.setAttribute(new Attribute("name", styleName));
				fill = new Element("fill");
				fill.setAttribute(new Attribute("color", color));
				style.addContent(fill);
				break;
			default:
				style = new Element("line_style");
				style.setAttribute(new Attribute("name", styleName));
				line = new Element("line");
				line.setAttribute(new Attribute("color", color));
				style.addContent(line);
		}
		line = new Element("line");
		line.setAttribute("color", color);
		
		series.setAttribute(new Attribute("style", styleName));
		
		return style;
	}
	
	/**
	 * Linear search: true when any series uses j as its group leader index.
	 */
	private boolean serchJ(int j, int[] axisIndexes) {
		for(int i = 0; i < axisIndexes.length; i ++)
			if(j == axisIndexes[i])
				return true;
		return false;
	}
	
	/**
	 * Replaces each <sup>…</sup> span with superscript characters. For example, "m<sup>2</sup>"
	 * becomes "m" followed by superscript two. The tag patterns are compiled again on every call.
	 */
	private String replaceSup(String text) {
		Pattern patternS = Pattern.compile("<sup>");
		Pattern patternE = Pattern.compile("</sup>");
		Matcher matcherS = patternS.matcher(text);
		Matcher matcherE = patternE.matcher(text); 
		String str = "", strNum = "";
		int indexS = 0;
		// Text before each opening tag is copied as is, and the text between the tags is
		// converted.
		while(matcherS.find()) {
			str = str.concat(text.substring(indexS, matcherS.start()));
			if(matcherE.find()) {
				strNum = text.substring(matcherS.end(), matcherE.start());
				str = str.concat(findSup(strNum));
				indexS = matcherE.end();
			} else {
				// An opening tag without a closing tag converts everything after it to the end of
				// the text.
				strNum = text.substring(matcherS.end());
				str = str.concat(findSup(strNum));
				indexS = matcherS.end() + strNum.length();
			}
				
		}
		// Copies the rest after the last converted span. Text without tags comes back unchanged.
		str = str.concat(text.substring(indexS));
		return str;
	}
	
	/**
	 * Only the digit characters listed in the switch are mapped to Unicode superscript characters.
	 * Any other character is dropped from the result.
	 */
	private String findSup(String str) {
		String unicode = "";
		char c;
		for(int i = 0; i < str.length(); i ++) {
			c = str.charAt(i);
			switch (c) {
				case '0':
					unicode = unicode + "\u2070";
					break;
				case '2':
					unicode = unicode + "\u00B2";
					break;
				case '3':
					unicode = unicode + "\u00B3";
					break;
				case '4':
					unicode = unicode + "\u2074";
					break;
				case '5':
					unicode = unicode + "\u2075";
					break;
				case '6':
					unicode = unicode + "\u2076";
					break;
				case '7':
					unicode = unicode + "\u2077";
					break;
				case '8':
					unicode = unicode + "\u2078";
					break;
				case '9':
					unicode = unicode + "\u2079";
					break;
			}
		}
		return unicode;
	}
}
