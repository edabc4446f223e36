/*
 * Base class of the charts: it holds the id, render type, a mutable attribute map and the series,
 * and it takes its chart type from the first series. build(Lanbeza, Connection, ...) resolves the
 * chart's query, builds search conditions from the request and runs the SQL on the query's
 * connection or on "plat". It then fills ${column} placeholders in Title from the first row and
 * hands the titles and rows to the subclass's build. Because Title is changed in the shared map
 * and restored afterwards, that part runs synchronized on the chart.
 */
package com.drariria.bi.chart;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.util.Factory;
import org.json.JSONObject;
import com.tallelio.query.Query;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Chart implements Serializable{
	ChartType chartType=null;
	String renderType = "";
	HashMap<String,String> attributes=null;
	Series[] series = null;
	String id = null;
	
	/**
	 * Compares by identity and returns on the first match; otherwise it returns false.
	 */
	public static boolean isSupport(ChartType type,ChartType[] supportedChartTypes){
		boolean support=false;
		for(ChartType c:supportedChartTypes){
			if(type==c){
				return true;
			}
		}
		return support;
	}
	
	public Chart(String id,String renderType,HashMap<String, String> attributes, Series[] series) {
		super();
		this.attributes = attributes;
		this.series = series;
		this.id = id;
		this.renderType = renderType;
		// With no series, chartType stays null.
		if(series.length>0){
			chartType = series[0].type;
		}
	}
	public HashMap<String, String> getAttributes() {
		return attributes;
	}
	public String getId() {
		return id;
	}


	public int getSeriesCount(){
		return series.length;
	}
	public Series[] getSeries(){
		return series;
	}
	
	public ChartType getChartType(){
		return chartType;
	}
	public String get(String name){
		return attributes.get(name);
	}
	/**
	 * Any failure, whether a missing attribute or non-numeric text, returns defaultValue.
	 */
	protected int getInt(String name,int defaultValue){
		int intValue = defaultValue;
		try{
			intValue = Integer.parseInt(get(name));
		}catch(Exception e){
			intValue = defaultValue;
		}
		return intValue;
	}
	public Object build(Lanbeza lanbeza,Connection conPlat,int width,int height){
		String queryId = get("queryId");
		QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
		QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);
		Query query = QE.getQuery();
		String titles[] = query.getCells();
		String conString = QE.getConnectString();
		if(conString.length()==0){
			conString="plat";
		}
		try {
			Map p = Factory.newHashMap();
			String objectId=lanbeza.getStr("objectId");//当前选择对象的ID号
			String retQuery = lanbeza.getStr("query");
			if(retQuery.equals(""))retQuery="{}"; //未选择或直接打开自定义报表查询，生成的查询条件
			//设置变量
			JSONObject searchJson = new JSONObject(retQuery);
			if(objectId.equals("")){
				// With no query, the search values handed on as param and searchfield0... (a text report's chart) are read.
				p = lanbeza.getStr("query").equals("") ? QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat, query, p) : QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);
			}else{
				// With an object selected, the import conditions come first and the search
				// conditions are then merged on top of them.
				p = QE.getQueryImportCondition(lanbeza, conPlat, queryId+"");
				p=QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);//用于三级联动时的其他联动框的查询条件及直接输入的查询条件
			}
			
			String sql = QE.parseSql(lanbeza, conPlat, titles, p);
			Connection conTmp = lanbeza.getConnection(conString);
			String[][] dataXY;
			// The connection is closed right after the fetch, before any chart building.
			try{
				dataXY = conTmp.get(sql);
			}finally{
				conTmp.close();
			}
			
			synchronized(this){
			String title = get("Title");
			String rawTitle=null;
			if(title.indexOf("${")!=-1){
				rawTitle = title;
				if(dataXY.length>0 && dataXY[0].length>0){
					int beg=0,end=-1;
					String colName=null;
					StringBuilder buf = new StringBuilder(title.length()+50);
					// Copies the text between placeholders and replaces each ${name} with the
					// first row's value in that column. For "Sales ${region} total" with the first
					// row's region "East", this gives "Sales East total". A name that matches no
					// column is dropped.
					while((beg=title.indexOf("${",end))!=-1){
						buf.append(title.substring(end+1,beg));
						end = title.indexOf("}",beg);
						colName = title.substring(beg+2,end).trim();
						if(colName.length()>0){
							for(int j=0;j<titles.length;j++){
								if(titles[j].equals(colName)){
									buf.append(dataXY[0][j]);
									break;
								}
							}
						}
					}
					if(end<title.length()-1){
						buf.append(title.substring(end+1));
					}
					setAttribute("Title", buf.toString());
				}else{
					// With no data, the greedy pattern removes everything from the first "${" to
					// the last "}".
					setAttribute("Title", title.replaceAll("\\$\\{.*\\}", ""));
				}
				
			}
			Object obj = build(titles,dataXY,width,height);
			// Puts the placeholder title back, so the next build substitutes fresh values.
			if(rawTitle!=null)
				setAttribute("Title", rawTitle);
			return obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every exception, including those thrown by the subclass's build, ends in this fixed
			// failure JSON.
			return "{success:false,message:'数据获取错误，详情参见控制台'}";
		}
		
	}
	public abstract Object build(String[] titles,String[][] data,int width,int height);
	public String getRenderType() {
		return renderType;
	}
	protected void setRenderType(String renderType) {
		this.renderType = renderType;
	}
	protected void setAttribute(String key,String value){
		attributes.put(key, value);
	}
}
