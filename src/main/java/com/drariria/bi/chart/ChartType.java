/*
 * Lists the chart kinds, each with a display title, the numeric code stored in the configuration,
 * and a dimension. The dimension defaults to 2, is 3 for BUBBLE and the two range types, and is 1
 * for CIRCULAR_GAUGE through THERMOMETER; parse turns a stored code back into a constant.
 */
package com.drariria.bi.chart;

public enum ChartType {
	LINE("折线", 1),
	BAR("柱状图", 2),
	AREA("面积图", 3),
	MARKER("散点图", 4),
	PIE("饼图", 5),
	
	SPLINE("曲线", 6),
	STEP_LINE("阶梯图", 8),
	
	CYLINDER("圆柱图", 12),
	DOUGHNUT("圆环图", 13),
	CONE("棱锥图", 14),
	
	BUBBLE("气泡图", 15, 3),
	RANGE_AREA("区间图", 16, 3),
	SPLINE_AREA("面积图(曲线)",19),
	RANGE_SPLINE_AREA("区间图(曲线)",21, 3),
	
	CIRCULAR_GAUGE("仪表盘", 30,1),
	HORIZONTAL_GAUGE("水平测量",31,1),
	VERTICAL_GAUGE("垂直测量", 32,1),
	THERMOMETER("温度计",33,1)
	;

	private int value = -1;
	private String title = null;
	private int dimension = 2;
	private ChartType(String title, int type,int dimension) {
		this.title = title;
		this.value = type;
		this.dimension = dimension;
	}
	
	private ChartType(String title, int type) {
		this(title, type, 2);
	}
	
	public int getDimension() {
		return dimension;
	}
	
	public String getTitle() {
		return title;
	}

	public int getValue() {
		return value;
	}
	
	/**
	 * Linear scan over all constants; a code with no constant, e.g. 7, returns null.
	 */
	public static ChartType parse(int value){
		for(ChartType c: values()){
			if(c.getValue() == value){
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Non-numeric text, including null, throws NumberFormatException.
	 */
	public static ChartType parse(String value){
		return parse(Integer.parseInt(value));
	}
}
