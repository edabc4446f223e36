/*
 * Builds chart objects from configuration rows and keeps them in a shared cache keyed by chart id
 * and render type. getChart(conPlat, ...) checks the cache first. On a miss it reads one chart row
 * and the chart's series rows, and maps each column position onto baseAttNames or colAttNames. It
 * then hands the maps to a concrete chart class chosen by unit count, render type, first series
 * type and sample interval. Render types that have produced a cached chart are recorded so
 * remove(chartId) can evict the chart under each of them, and the single eagerly created instance
 * means all callers share one cache.
 */
package com.drariria.bi.chart;

import com.drariria.Connection;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 图形工厂类，自动数据库获取图形配置文件<br>
 * 图形配置文件<br>
 * 图形基本配置属性数组：baseAttributes<br>
 * 图形系列基本配置属性数组: colAttributes<br>
 * 
 * 可扩充的属性通过Chart/Series的map属性配置，并在具体的图形生成器实现时自行判断使用即可
 */
public class ChartFactory {
	
	/**图形基本属性数组，顺序与CRTL_CHART查询的列一致*/
	public static String[] baseAttNames = { "queryId", "Title", "Combine_Num",
			"xAxisValue", "xAxisFormat", "xAxisStart", "view3DDepth",
			"sampleInterval", "sameScale", "innerColor", "gridColor",
			"dataTooltip", "dataEditor", "showGrid", "sampleRemain",
			"yOverlap", "xAxisShow", "xAxisAngle", "dateTimeFormat",
			"xAxisType", "xTitle", "legendShow", "legendColumns",
			"legendPosition", "legendAlign", "legendAnchor", "legendInside",
			"legendAlignBy", "plotType", "tickmarksPlacement" };
	/**系列属性数组，顺序与CRTL_CHARTSERIES查询的列一致*/
	public static String[] colAttNames = { "seriesId", "chartType",
			"yAxisFormat", "yAxisValue", "yAxisPosition", "yAxisTitle",
			"yAxisColor", "yAxisType", "yAxisStart", "unitId", "yAxisMax",
			"attAxisValue", "yLegendTitle" };
	/**默认生成的图标类型*/
	private String defaultRenderType = "anychart";
	/**单例*/
	private static ChartFactory instance = new ChartFactory();
	/**图形缓存器Key*/
	public static final String CTCache = "ChartCache";
	/**缓存提供者*/
	CacheProvider cacheProvider = KingleSystem.getCacheProvider();
	/**缓存器*/
	private Cache<String, Chart> cache = cacheProvider.createCache(CTCache);
	/**生成图形过程中，需要记录所有已经生成的图形，包含图形引擎类别， 用于在删除图表时，删除可能存在的此类表的缓存对象*/
	private HashSet<String> renderTypeMap = new HashSet<String>();
	
	/**
	 * Seeding the set with the default engine makes remove(chartId) always try the anychart key,
	 * even before any chart has been built.
	 */
	private ChartFactory(){
		renderTypeMap.add(defaultRenderType);
	}
	/**
	 * 单例返回类
	 * @return
	 */
	public static ChartFactory getInstance() {
		return instance;
	}
	/**
	 * 直接生成了默认的图对象，而未进行输出
	 * @param conPlat
	 * @param chartId
	 * @return
	 */
	public Chart getChart(Connection conPlat, String chartId) {
		return getChart(conPlat, chartId, defaultRenderType);
	}
	/**
	 * XY模式图形对象生成--也只是生成图形对象，而未进行图形数据的输出
	 * @param conPlat
	 * @param chartId
	 * @param renderType
	 * @return
	 */
	public Chart getChart(Connection conPlat, String chartId, String renderType) {
		// The cache key is chartId, an underscore, then renderType, so chart 42 under anychart is
		// looked up as 42_anychart.
		Chart ch = cache.getElement(key(chartId, renderType));
		if (ch == null) {
			// 读入图表基本参数
			String[] chartBaseArray = conPlat
					.getRow(
							"select query_id,TITLE,COMBINE_NUM,X_AXIS_VALUE,X_AXIS_FORMAT,X_AXIS_START,VIEW3DDEPTH,SAMPLE_INTERVAL,SAME_SCALE,INNER_COLOR,GRID_COLOR,DATA_TOOLTIP,DATA_EDITOR,SHOW_GRID,SAMPLE_REMAIN,YOVERLAP,X_AXIS_SHOW,X_AXIS_ANGLE, DATETIME_FORMAT,X_AXIS_TYPE, X_TITLE, LEGEND_SHOW, LEGEND_COLUMNS, LEGEND_POSITION, LEGEND_ALIGN, LEGEND_ANCHOR, LEGEND_INSIDE, LEGEND_ALIGNBY, PLOT_TYPE, TICKMARKS_PLACEMENT from $[plat].CRTL_CHART " +
									"  where chart_id=?",
							new String[] { chartId });
			// With no chart row or no series rows nothing is built or cached and null is returned,
			// so the next call queries the database again.
			if (chartBaseArray != null && chartBaseArray.length > 0) {

				// 读入图表的Series
				String[][] seriesConfig = conPlat
						.get(
								"select Series_Id,CHART_TYPE,Y_AXIS_FORMAT,Y_AXIS_VALUE,Y_AXIS_POSITION,Y_AXIS_TITLE,Y_AXIS_COLOR,Y_AXIS_TYPE,Y_AXIS_START,UNIT_ID,Y_AXIS_MAX,ATT_AXIS,Y_LEGEND_TITLE from $[plat].CRTL_CHARTSERIES where CHART_ID=?",
								new String[] { chartId }, 0);

				if (seriesConfig != null && seriesConfig.length > 0) {
					ch = getChart(chartId, renderType, chartBaseArray, seriesConfig);
					// 加入图形缓存中--
					renderTypeMap.add(renderType);
					cache.addElement(key(chartId, renderType), ch);
				}
			}
		}
		return ch;
	}

	/**
	 * Builds an uncached chart from raw rows: attributesConfig must hold at least
	 * baseAttNames.length values in that column order, and each series row at least
	 * colAttNames.length values, or the copy loops throw ArrayIndexOutOfBoundsException.
	 */
	public Chart getChart(String chartId, String renderType,
			String[] attributesConfig, String[][] seriesConfig) {
				
		Chart ch = null;
		HashMap<String, String> attributes = new HashMap<String, String>(baseAttNames.length);
		for (int i = 0; i < baseAttNames.length; i++) {
			attributes.put(baseAttNames[i], attributesConfig[i]);
		}
		// 不显示图片边框
		attributes.put("no_border", "true");
		Series[] series = new Series[seriesConfig.length];
		HashSet<String> unitIds = new HashSet<String>();
		for (int i = 0; i < seriesConfig.length; i++) {

			HashMap<String, String> att = new HashMap<String, String>(colAttNames.length);
			// Column 9 is unitId, and the count of distinct ids decides the chart class, e.g.
			// units A, A, B give a set of size 2 and a MultiUnitChart.
			unitIds.add(seriesConfig[i][9]);
			for (int j = 0; j < colAttNames.length; j++) {
				att.put(colAttNames[j], seriesConfig[i][j]);
			}
			// Column 1 must be a decimal chart code: a non-number throws NumberFormatException and
			// an unknown code gives a null type. The row index becomes the series index.
			series[i] = new Series(ChartType.parse(seriesConfig[i][1]), att, i);
		}
		if (unitIds.size() > 1) {
			// 多UNIT--一个渲染对象对应唯一渲染引擎--容器图片生成
			MultiUnitChart multi = new MultiUnitChart(chartId, renderType, attributes,
					series);
			multi.initCharts(unitIds.toArray(new String[unitIds.size()]));
			ch = multi;
		} else {
			// A single distinct unit, including every series sharing a null unit, goes to
			// createChart.
			ch = createChart(chartId, renderType, attributes, series);
		}
		return ch;
	}

	/**
	 * 动态监控--从缓存中返回已生成的图表对象，若其为DynamicMonitor则返回，否则返回null
	 * 
	 * @param chartId
	 * @param renderType
	 * @return
	 */
	public DynamicMonitor getDynamicMonitor(String chartId, String renderType) {
		DynamicMonitor dm = null;
		// Only reads the cache and never queries the database, so the chart must first have been
		// built by getChart with the same render type.
		Chart c = cache.getElement(key(chartId, renderType));
		if (c != null && c instanceof DynamicMonitor) {
			dm = (DynamicMonitor) c;
		}
		return dm;
	}

	/**
	 * For anychart this picks a gauge when AnyGauge supports the first series' type, else a
	 * dynamic chart when sampleInterval is positive, else a static one. chartfx gives ChartFx, and
	 * any other render type yields null.
	 */
	protected Chart createChart(String chartId, String renderType,
			HashMap<String, String> attributes, Series[] series) {
		Chart ch = null;
		if (renderType.equals("anychart")) {		
			// The series array must be non-empty; getChart(conPlat, ...) only gets here with at
			// least one series row.
			ChartType type = series[0].getChartType();
			if(AnyGauge.isSupport(type)){
				//AnyGauge
				ch = new AnyGauge(chartId, renderType, attributes, series);
			}else{
				//Anychart Chart Style
				int sampleInterval = 0;
				// A missing or non-numeric value, e.g. null or abc, is swallowed and leaves 0,
				// giving a static AnyChart.
				try{
					sampleInterval = Integer.parseInt(attributes.get("sampleInterval"));
				}catch (Exception e) {}
				if(sampleInterval>0){
					ch = new DynamicAnyChart(chartId, renderType, attributes, series, sampleInterval);
				}else{
					ch = new AnyChart(chartId, renderType, attributes, series);
				}
			}			
		} 
		else if (renderType.equals("chartfx")) {	
			ch = new ChartFx(chartId, renderType, attributes, series);
		}
		return ch;
	}
	/**
	 * 缓存键值
	 * @param chartId
	 * @param renderer
	 * @return
	 */
	private String key(String chartId, String renderer){
		StringBuilder sb = new StringBuilder(chartId.length() + renderer.length()+1);
		return sb.append(chartId).append("_").append(renderer).toString();
	}
	/**
	 * 图对象删除
	 * @param chartId
	 * @param renderer
	 */
	public void remove(String chartId, String renderer) {
		
		cache.removeElement(key(chartId, renderer));
	}
	/**
	 * 由于修改图表，需要删除所有渲染引擎下该图表的缓存
	 * @param chartId
	 */
	public void remove(String chartId) {
		String key = null;
		// Covers every render type recorded by this instance, including anychart seeded in the
		// constructor.
		for (String renderer : renderTypeMap) {
			key = key(chartId, renderer);
			if(cache.containsKey(key)){
				cache.removeElement(key);
			}
		}
	}
}
