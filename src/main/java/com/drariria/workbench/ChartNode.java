/*
 * Lists the rows that define one chart, taken from the object base, chart and chart series tables,
 * for deletion or XML export. Both public methods go through processObject, which passes itemHash
 * through three xmlCompile calls keyed by the chart id.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.bi.chart.ChartFactory;
import org.json.JSONArray;

import java.util.Hashtable;

public class ChartNode extends ObjectNode {
 private static final long serialVersionUID = 7503925632962371565L;

	public ChartNode(String objectId, String object_name, int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}
	
	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray,String systemId,String userId) {
		// The cached chart is removed from ChartFactory before its rows are processed, so it is
		// gone even if processing then throws.
		ChartFactory cf = ChartFactory.getInstance();
		cf.remove(id +"");
		itemHash = processObject(conPlat,"delete",itemHash,installArray,systemId,userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray) {
		// Export mode passes empty strings for systemId and userId.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}
	
	
	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId, String userId) {
		String comment = "Chart对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "CHART_OBJECT",id.toString(), type, comment, itemHash, installArray, systemId, userId);
		comment = "Chart基础定义";
		itemHash = xmlCompile(conPlat, "crtl_chart", "chart_id", "CHART", id, type, comment, itemHash, installArray, systemId, userId);
		comment = "Chart序列定义";
		itemHash = xmlCompile(conPlat, "crtl_chartseries", "chart_id", "CHARTSERIES", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
