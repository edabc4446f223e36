/*
 * Turns query results into gauge chart XML with an "anychart" root, and returns it wrapped in a
 * JSON part that also carries the success flag, the refresh interval and the type "gauge". build
 * reads the last data row and calls buildGaugeElement. If the first series is a circular gauge,
 * each series becomes an axis with a needle on one dial; otherwise each series becomes its own
 * linear gauge laid out side by side. As a DynamicMonitor, getLatestData runs the chart's query
 * again and returns only the newest value per series, keyed "p" plus the series index, the same
 * way the pointers are named, and records when it did so.
 */
package com.drariria.bi.chart;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.util.Factory;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.tallelio.query.Query;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AnyGauge  extends Chart implements DynamicMonitor {
	/**
	 * Gauge types this class can render; isSupport checks a type against this list by identity.
	 */
	private static ChartType[] supportedChartTypes = new ChartType[]{ChartType.CIRCULAR_GAUGE,ChartType.HORIZONTAL_GAUGE,ChartType.VERTICAL_GAUGE,ChartType.THERMOMETER};
	
	public static boolean isSupport(ChartType type){
		return isSupport(type,supportedChartTypes);
	}

	/**
	 * Series whose chart type picks the circular or linear layout and whose yAxisValue column
	 * feeds the first circular needle; the constructor reads series[0] without a check, so an
	 * empty series array throws.
	 */
	private Series firstSeries =null;
	/**
	 * Refresh interval read from the "sampleInterval" attribute; it is returned by getTimeInterval
	 * and written into the JSON as "interval" when positive.
	 */
	private int timeInterval=60;
	/**
	 * Stays -1 until getLatestData runs for the first time.
	 */
	private long lastFetchTime=-1;
	public AnyGauge(String id,String renderType,HashMap<String, String> attributes, Series[] series) {
		super(id,renderType, attributes, series);
		if(chartType!=ChartType.CIRCULAR_GAUGE && series.length>0){
			series = new Series[]{series[0]};
		}
		firstSeries = series[0];
		// getInt falls back to 60 when the attribute is missing or not an integer, whereas build
		// uses a fallback of 0 for the same key.
		timeInterval = getInt("sampleInterval", 60);
	}

	@Override
	public Object build(String titles[], String[][] datas,int width,int height){
		Element anyChart = new Element("anychart");
		// With a fallback of 0, the SampleInterval XML attribute is written only when the
		// attribute holds a positive integer.
		int sampleInterval = getInt("sampleInterval", 0);
		if(sampleInterval>0){
			anyChart.setAttribute(new Attribute("SampleInterval",String.valueOf(sampleInterval)));
		}
		Element margin = new Element("margin");
		margin.setAttribute("all", "0");
		anyChart.addContent(margin);
		Document doc = new Document(anyChart);
		Element charts = new Element("gauges");
		//画图帮助
		Element settings = new Element("settings");
		Element animation = new Element("animation");
		animation.setAttribute(new Attribute("enabled","True"));
		settings.addContent(animation);
		anyChart.addContent(settings);
	
		String[] row=null;
		// Only the last row is shown; with no rows, every title maps to "0", so a pointer whose
		// column exists gets the value "0".
		if(datas.length>0){
			row = datas[datas.length-1];
		}else{//空值取 0
			row = new String[titles.length];
			Arrays.fill(row, "0");
		}
		charts.addContent(buildGaugeElement(titles,row));
		
		anyChart.addContent(charts);
		XMLOutputter XMLOut = new XMLOutputter();
		return JSONWrap(XMLOut.outputString(doc));
	}
	protected JSONPart JSONWrap(String xml) {
		// The capacity is only a size hint: the XML plus room for the few short keys joined after
		// it.
		JSONPart jp = new JSONPart(xml.length()+100);
		jp.join("xmlString",xml);
		jp.join("success", true);
		// A non-positive interval leaves the "interval" key out entirely.
		if(timeInterval>0)
			jp.join("interval",timeInterval);
		jp.join("type","gauge");
		return jp;
	}
	
	protected Content buildGaugeElement(String[] titles,String datas[]) {
		Element gauge = new Element("gauge");
		gauge.setAttribute(new Attribute("name","chart1"));
		
		Element chartSettings = new Element("chart_settings");
		
		Element title = new Element("title");
		String titleText = get("Title");
		// A null or empty Title disables the title element instead of leaving an empty text.
		if(titleText!=null && titleText.length()>0){
			Element chartTitle = new Element("text");
			chartTitle.setText(titleText);
			title.addContent(chartTitle);
		}else{
			title.setAttribute(new Attribute("enabled","false"));
		}
		chartSettings.addContent(title);
		
		// Any non-null value, even an empty string, turns off both the border and the fill of the
		// background.
		if(get("no_border")!=null){  //不带边框
			Element chartBackground = new Element("chart_background");
			Element border = new Element("border");
			border.setAttribute(new Attribute("enabled","False"));
			chartBackground.addContent(border);
			Element fill = new Element("fill");
			fill.setAttribute(new Attribute("enabled","False"));
			chartBackground.addContent(fill);
			chartSettings.addContent(chartBackground);
		}
		
		gauge.addContent(chartSettings);
		
		if(firstSeries.getChartType()==ChartType.CIRCULAR_GAUGE){  
			gauge.addContent(buildCircleElement(titles,datas));
		}else{
			buildLinearElement(titles,datas,gauge);
		}
		return gauge;
	}
	protected Content buildCircleElement(String[] titles,String datas[]){
		Element circular = new Element("circular");
		//圆的大小按照下面的type属性来进行判断
		circular.addContent(buildCircleAxis(0));
		
		//数据的多Y 轴
		if(series.length>0){
			// The extra_axes element is added even for a single series, in which case it stays
			// empty; axis 0 is always the primary axis.
			Element extraAxes = new Element("extra_axes");
			for(int i=1;i<series.length;i++){
				extraAxes.addContent(buildCircleAxis(i));
			}
			circular.addContent(extraAxes);
		}
		circular.addContent(buildCirclePoints(titles, datas));
		
		return circular;
	}
	/**
	 * Splits the 100-unit area evenly among the series. Vertical with n=3: width 33.33, height 90,
	 * x = 0, 33.33, 66.67 and y = 10 for all. Horizontal with n=2: width 90, height 50, x = 10, y
	 * = 0 and 50.
	 */
	protected void buildLinearElement(String[] titles,String datas[],Element gauge){
		int n = series.length;
		float width=0,height=0;
		float x[] = new float[n];
		float y[] = new float[n];
		float xlabel=0,ylabel=0;
		String attOrientation;
		String halign,valign;
		
		//确定布局的位置和方向
		if(firstSeries.getChartType()==ChartType.VERTICAL_GAUGE ||
				firstSeries.getChartType()==ChartType.THERMOMETER){
			attOrientation = "vertical";
			width = 100f/n;
			height = 90;
			x[0] = 0;
			y[0] = 10;
			xlabel = 50f;
			ylabel = 0f;
			halign="Left";
			valign="Center";
			for(int i=1;i<n;i++){
				x[i]=x[i-1]+width;
				y[i]=y[0];
			}
		}else{
			attOrientation = "horizontal";
			width = 90;
			height = 100f/n;
			x[0] = 10;
			y[0] = 0;
			xlabel = 2f;
			ylabel = 50f;
			halign="Left";
			valign="Center";
			for(int i=1;i<n;i++){
				x[i]=x[0];
				y[i]=y[i-1]+height;
			}
		}
	
		
		// Each series gets its own linear element holding an axis, one pointer and a label whose
		// text is the series' yAxisTitle.
		for(int i=0;i<series.length;i++){
			Element linear = new Element("linear");
			
			linear.setAttribute(new Attribute("orientation",attOrientation));
			linear.setAttribute(new Attribute("x",String.valueOf(x[i])));
			linear.setAttribute(new Attribute("y",String.valueOf(y[i])));
			linear.setAttribute(new Attribute("width",String.valueOf(width)));
			linear.setAttribute(new Attribute("height",String.valueOf(height)));
			linear.addContent(buildLinearAxis(i));
			linear.addContent(buildLinePoints(titles,datas,i));
			
			Element labels = new Element("labels");
			Element label =new Element("label");
			labels.addContent(label);
			
			Element position = new Element("position");
			position.setAttribute(new Attribute("placement_mode","ByPoint"));
			// The label offset is fixed per orientation: centred across the top (50, 0) for
			// vertical gauges, near the left edge (2, 50) for horizontal ones.
			position.setAttribute(new Attribute("x",String.valueOf(xlabel)));
			position.setAttribute(new Attribute("y",String.valueOf(ylabel)));
			position.setAttribute(new Attribute("halign",halign));
			position.setAttribute(new Attribute("valign",valign));
			label.addContent(position);
			
			Element background = new Element("background");
			background.setAttribute(new Attribute("enabled","false"));
			label.addContent(background);
			
			Element format = new Element("format");
			format.setText(series[i].get("yAxisTitle"));
			label.addContent(format);
			
			linear.addContent(labels);
			
			gauge.addContent(linear);
		}
		
	}
	private Content buildLinearAxis(int index){
		Series s = series[index];
		Element axis = new Element("axis");
		//LabelFormat
		axis.addContent(getAxisLabelFormat(s.getInt("yAxisFormat", 0)));
		
		// Only the value "2" puts the scale outside; every other value gives "Inside".
		if(s.get("yAxisPosition").equals("2")){//2 外侧     其他是内侧
			axis.setAttribute(new Attribute("align","Outside"));
		}else{
			axis.setAttribute(new Attribute("align","Inside"));
		}
		
		//刻度 minium maxium 等等
		axis.addContent(createAxisScale(s));
		
		// Major ticks are drawn twice as long as minor ones.
		Element major_tickmark = new Element("major_tickmark");
		major_tickmark.setAttribute(new Attribute("length","4"));
		axis.addContent(major_tickmark);
		
		Element minor_tickmark = new Element("minor_tickmark");
		minor_tickmark.setAttribute(new Attribute("length","2"));
		axis.addContent(minor_tickmark);
		return axis;
	}
	private Content buildCircleAxis(int index){ 
		Series s = series[index];
		Element axis = new Element("axis");
		// The name "axis" plus the series index is what buildExtraPoint uses to attach each extra
		// needle to its own axis.
		axis.setAttribute(new Attribute("name","axis"+s.getIndex()));
				
		// With several series the rings start at radius 50 and shrink by 10 per index: three
		// series give 50, 40, 30. A single series uses 42.
		int radius = series.length>1?50:42;
		
		axis.setAttribute(new Attribute("radius",String.valueOf(radius-index*10)));

		//LabelFormat
		axis.addContent(getAxisLabelFormat(s.getInt("yAxisFormat", 0)));
		
		String circleType = s.get("circleType");
		// "semi" starts at 85 degrees and sweeps 190, "quarter" starts at 180 and sweeps 90; any
		// other value or null keeps the default angles.
		if(circleType!=null){
			if(circleType.equals("semi")){  //半圆
				axis.setAttribute(new Attribute("start_angle","85"));
				axis.setAttribute(new Attribute("sweep_angle","190"));
			}else if(circleType.equals("quarter")){ //四分之一圆
				axis.setAttribute(new Attribute("start_angle","180"));
				axis.setAttribute(new Attribute("sweep_angle","90"));
			}
		}
		
		if(s.get("yAxisPosition").equals("2")){//2 外侧     其他是内侧
			axis.setAttribute(new Attribute("align","Outside"));
			// An outside scale also gets padding 6 so it sits clear of the dial.
			axis.setAttribute(new Attribute("padding","6"));
		}else{
			axis.setAttribute(new Attribute("align","Inside"));
		}
		
		//刻度 minium maxium 等等
		axis.addContent(createAxisScale(s));

		//背景色
		String color = s.get("yAxisColor");  //外圆
		// The scale bar is colored only when yAxisColor is non-blank; otherwise no scale_bar
		// element is written.
		if(color!=null && color.trim().length()>0){
			Element scaleLine = new Element("scale_bar");
			Element fill = new Element("fill");
			fill.setAttribute(new Attribute("color",color));
			scaleLine.addContent(fill);
			axis.addContent(scaleLine);
		}
		return axis;
	}
	/**
	 * Returns the value under the first title equal to item, or "" when no title matches; datas
	 * must be at least as long as titles.
	 */
	private String getData(String[] titles,String[] datas,String item){
		for(int i=0;i<titles.length;i++){
			if(titles[i].equals(item)){
				return datas[i];
			}
		}
		return "";
	}
	private void buildTooltip(Element pointer,Series s){
		// An empty dataTooltip gives a hover tooltip; a value containing "Y" gives a permanent
		// value label; any other value adds neither.
		if(get("dataTooltip").length()<=0){
			Element tooltip = new Element("tooltip");
			tooltip.setAttribute(new Attribute("enabled","True"));
			String fmt = getFormateString("{%Value}", s.getInt("yAxisFormat", 0));

			Element format = new Element("format");
			format.setText(fmt);
			tooltip.addContent(format);
			
			pointer.addContent(tooltip);
		}else if(get("dataTooltip").contains("Y")){
			String anchor="",valign="",halign="",color="";
			ChartType type = s.getChartType();
			Element label = new Element("label");
			label.setAttribute("enabled","true");
			// Circular labels sit in black at the top of the needle; linear ones are white, and
			// vertical or thermometer ones are rotated -90 to run along the bar.
			if(type == ChartType.CIRCULAR_GAUGE){
				anchor = "Top";
				valign="Center";
				halign="Right";
				color ="Black";
			}else{
				color="White";
				if(type == ChartType.VERTICAL_GAUGE || type == ChartType.THERMOMETER){
					label.setAttribute("rotation","-90");
					anchor = "Top";
					valign="Bottom";
					halign="Center";
				}else{
					anchor = "Right";
					valign="Centr";
					halign="Left";
				}
			}
			Element position = new Element("position");
			position.setAttribute("placement_mode","ByAnchor");
			position.setAttribute("anchor",anchor);
			position.setAttribute("valign",valign);
			position.setAttribute("halign",halign);
			label.addContent(position);
			
			Element background = new Element("background");
			background.setAttribute("enabled","false");
			label.addContent(background);
			
			Element font = new Element("font");
			font.setAttribute("color",color);
			label.addContent(font);
			
			String fmt = getFormateString("{%Value}", s.getInt("yAxisFormat", 0));

			Element format = new Element("format");
			format.setText(fmt);
			label.addContent(format);
			
			pointer.addContent(label);
		}
		
	}
	//圆上的指针
	private Content buildCirclePoints(String[] titles, String[] datas){
		// The first needle is bound to the literal axis name "axis0" and named "p0"; the other
		// series get their own needles on their own axes.
		Element pointers = new Element("pointers");
		
		Element pointer = new Element("pointer");
		pointer.setAttribute(new Attribute("name","p0"));
		pointer.setAttribute(new Attribute("axis","axis0"));
		Attribute typeAtt=new Attribute("type","needle");
		buildTooltip(pointer,series[0]); 
		pointer.setAttribute(typeAtt);
		// Looks up the value in the row by the first series' yAxisValue column name; a missing
		// column gives "".
		pointer.setAttribute(new Attribute("value",getData(titles,datas,firstSeries.get("yAxisValue"))));

		setPointColor(pointer, series[0]);
		pointers.addContent(pointer);
		
		if(series.length>1){
			for(int i=1;i<series.length;i++){
				pointers.addContent(buildExtraPoint(series[i],getData(titles,datas,series[i].get("yAxisValue"))));
			}
		}
		
		// The elastic animation is added only when there is one needle.
		if(series.length==1){
			//动画效果
			Element animation = new Element("animation");
			animation.setAttribute("enabled","true");
			animation.setAttribute("start_time","0");
			animation.setAttribute("duration","0.5");
			animation.setAttribute("interpolation_type","Elastic");
			pointer.addContent(animation);
		}
		return pointers;
	}
	/**
	 * Builds the single pointer of one linear gauge; "axis0" refers to the one axis inside that
	 * series' own linear element.
	 */
	private Content buildLinePoints(String[] titles, String[] datas,int index){
		Series s = series[index];
		
		Element pointers = new Element("pointers");
		
		Element pointer = new Element("pointer");
		String p = "p"+String.valueOf(index);
		pointer.setAttribute(new Attribute("name",p));
		pointer.setAttribute(new Attribute("axis","axis0"));
		Attribute typeAtt=new Attribute("type","needle");
		buildTooltip(pointer,s);
		ChartType type = s.getChartType();
		// Vertical and horizontal gauges draw a tank when view3DDepth is positive and a bar
		// otherwise, thermometers draw a thermometer, and any other type keeps the needle.
		if(type==ChartType.VERTICAL_GAUGE || type == ChartType.HORIZONTAL_GAUGE){
			if(getInt("view3DDepth", 0)>0){
				typeAtt = new Attribute("type","tank");
			}else{
				typeAtt = new Attribute("type","bar");
			}
		}else if(type == ChartType.THERMOMETER){
			typeAtt = new Attribute("type","Thermometer");
		}
		pointer.setAttribute(typeAtt);
		pointer.setAttribute(new Attribute("value",getData(titles,datas,s.get("yAxisValue"))));
		
		setPointColor(pointer, s);

		pointers.addContent(pointer);

		Element animation = new Element("animation");
		animation.setAttribute("enabled","true");
		animation.setAttribute("start_time","0");
		animation.setAttribute("duration","0.5");
		animation.setAttribute("interpolation_type","Elastic");
		pointer.addContent(animation);
		return pointers;
	}
	private void setPointColor(Element pointer,Series s){
		String color = s.get("yAxisColor");
		// A null or blank yAxisColor falls back to Gray.
		if(color==null || color.trim().length()==0){
			color="Gray";
		}
		pointer.setAttribute(new Attribute("color",color));
	}
	private Content buildExtraPoint(Series s,String data){
		Element pointer = new Element("pointer");
		// The name and axis both use the series index, so they match the axis from buildCircleAxis
		// and the "p" plus index keys from getLatestData.
		pointer.setAttribute(new Attribute("name","p"+s.getIndex()));
		pointer.setAttribute(new Attribute("type","needle"));
	
		setPointColor(pointer,s);
		buildTooltip(pointer,s);
		pointer.setAttribute(new Attribute("value",data));
		
		pointer.setAttribute(new Attribute("axis","axis"+s.getIndex()));
		
		return pointer;
	}
	
	private Element getAxisLabelFormat(int format){
		Element labels = new Element("labels");
		// Rotation comes from the chart-level xAxisAngle attribute for every axis, not from the
		// series.
		labels.setAttribute("rotation",get("xAxisAngle"));
		// Format 0 hides the labels. Format 20 keeps them enabled but adds no font or format, so
		// only the rotation is set. Any other code gets size 12 text formatted by
		// getFormateString.
		if(format==0){  //不显示值
			Attribute atbt = new Attribute("enabled","False");
			labels.setAttribute(atbt);
		}else{
			if(format!=20){ //20时，表示只显示下部信息 dataRemark
				if(series.length>1) //多Y轴,圆形周围的数字可以随着角度变化而变化
				{
					labels.setAttribute(new Attribute("rotate_circular","true"));
					labels.setAttribute(new Attribute("auto_orientation","true"));
				}
				Element font = new Element("font");
				font.setAttribute(new Attribute("size","12"));
				labels.addContent(font);
				String fmt = getFormateString("{%Value}",format);
				Element formatText = new Element("format");
				formatText.setText(fmt);
				labels.addContent(formatText);
			}
		}
		return labels;
	}
	
	/**
	 * 产生表示
	 */
	private String getFormateString(String base,int format){
		// Appends a formatting suffix to base. Code 4 gives
		// "{%Value}{numDecimals:2,thousandsSeparator:}%", and code 2 also prefixes a currency
		// sign. Code 6 embeds the chart's dateTimeFormat attribute. Codes not listed, including 0,
		// return base unchanged.
		switch(format){ 
		case 1:
			base += "{numDecimals:2,thousandsSeparator:}";
			//doc: "{%SomeValue}{dateTimeFormat:yyyy-MM-dd}"
			//Month short name 	MMM 	Jan-Dec
			//Day of the week short name 	EEE 	Mon-Sun
			//AM-PM marker 	a 	AM-PM
			//Month with padding 	MM 	01-12
			//Day of month short name 	d 	1-31
			//Day of month with padding 	dd 	01-31
			//ISO week padding 	w 	09-47
			//Hour with padding 	HH 	09-23
			//hh   Hour with padding 	hh 	01-12
			//mm   Minutes with padding 	mm 	00-59
			//ss 	Seconds with padding 	ss 	00-59
			//sss  Milliseconds 	ss 	000-999
			//yy   short Year 	yy 	12
			//yyyy long year 	yyyy 	2012
			break;
		case 2:
			base = "￥"+base+"{numDecimals:2,thousandsSeparator:}";
			break;
		case 3:
			base += "{numDecimals:7,thousandsSeparator:,}";
			break;
		case 4:
			base += "{numDecimals:2,thousandsSeparator:}%";
			break;
		case 5:
			base += "{numDecimals:0,thousandsSeparator:}";
			break;
		case 6:
			String dateTimeFormatStr = get("dateTimeFormat");
			base += "{dateTimeFormat:"+dateTimeFormatStr+"}";
			break;
		case 20: //仅 优先 是 0
			base += "{numDecimals:0,thousandsSeparator:}";
			break;
		default: 
		}
		return base;
	}

	
	//创建 刻度 (max min minor_interval major_interval)
	private Content createAxisScale(Series seri) {
		Element scale = new Element("scale");
		
		// Only the value "1" selects a logarithmic scale.
		boolean LogarithmicY = seri.get("yAxisType").equals("1");
		scale.setAttribute(new Attribute("type",LogarithmicY?"Logarithmic":"Linear"));
		
		String ymin = seri.get("yAxisStart");  ////Y轴开始刻度
		// An empty start becomes 0 and an empty maximum becomes 100.
		if(ymin.length()==0)
			ymin = "0";
		scale.setAttribute(new Attribute("minimum",ymin));
		
		String ymax = seri.get("yAxisMax");	//Y轴最大刻度
		if(ymax.length()==0)
			ymax = "100";
		scale.setAttribute(new Attribute("maximum",ymax));
		
		// The maximum must parse as an int: a value such as "99.5" throws, and Chart.build turns
		// that into its error response.
		int ysc = Integer.parseInt(ymax);
		// Above 150 the major interval is a tenth of the maximum using integer division: 500 gives
		// 50, 155 gives 15.
		if(ysc>150)
			scale.setAttribute(new Attribute("major_interval",String.valueOf(ysc/10)));
		
		return scale;
	}
	
	@Override
	public long getLastFetchTime() {
		return lastFetchTime;
	}

	@Override
	public String getLatestData(Lanbeza lanbeza,Connection conPlat) {
		JSONPart jp = new JSONPart();
		String queryId = get("queryId");
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);
		Query query = QE.getQuery();
		String conString = QE.getConnectString();
		if(conString.length()==0){
			conString="plat";
		}
		// Opened before the try so that the finally block can always close it.
		Connection conTmp = lanbeza.getConnection(conString);
		try {
			Map p = Factory.newHashMap();
			String objectId=lanbeza.getStr("objectId");//当前选择对象的ID号
			String retQuery = lanbeza.getStr("query");
			if(retQuery.equals(""))retQuery="{}"; //未选择或直接打开自定义报表查询，生成的查询条件
			//设置变量
			JSONObject searchJson = new JSONObject(retQuery);
			if(objectId.equals("")){
				// Unlike Chart.build, this always passes the parsed JSON, which is "{}" when no
				// query string was sent.
				p = QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);
			}else{
				p = QE.getQueryImportCondition(lanbeza, conPlat, queryId+"");
				p=QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);//用于三级联动时的其他联动框的查询条件及直接输入的查询条件
			}
			
			String titles[] = query.getCells();
			String sql = QE.parseSql(lanbeza, conPlat, titles, p); 
			String[][] data = conTmp.get(sql);
			// A null or empty result leaves the JSON without any value keys.
			if(data!=null && data.length>0){
				// As in build, only the last row is reported.
				String[] row = data[data.length-1];
				for(Series s:series){
					String item = s.get("yAxisValue");
					for(int k=0;k<titles.length;k++){
						if(titles[k].equals(item)){
							jp.join("p"+s.getIndex(), row[k]);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			conTmp.close();
		}
		lastFetchTime = System.currentTimeMillis();
		return jp.toString();
	}

	@Override
	public int getTimeInterval() {
		return timeInterval;
	}

	
}
