/*
 * Handles deleting or exporting to XML a map layer through four inherited xmlCompile calls on this
 * node's id: object_base (MAPLAYER_OBJECT), map_layerbase (MAP_LAYERBASE), map_style
 * (MAP_LAYER_STYLE) and map_chart (MAP_CHART). drop uses "delete" mode with the caller's system
 * and user ids, and getXML uses "xml" mode with empty ids. The itemHash returned by each call
 * feeds the next one and is returned at the end.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class MapLayerNode extends ObjectNode {
	private static final long serialVersionUID = 1L;
	
	public MapLayerNode(String objectId,String object_name,int object_type){
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat,Hashtable<String, String> itemHash,JSONArray installArray,String systemId,String userId){
		itemHash = this.processObject(conPlat, "delete", itemHash,installArray, systemId,userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat,Hashtable<String, String> itemHash,JSONArray installArray){
		itemHash = this.processObject(conPlat, "xml", itemHash,installArray, "","");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId,String userId){
		String comment = "地图图层对象定义";
		itemHash = this.xmlCompile(conPlat ,"object_base","object_id","MAPLAYER_OBJECT" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "地图图层";
		itemHash = this.xmlCompile(conPlat ,"map_layerbase","object_id","MAP_LAYERBASE" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "图层样式图";
		itemHash = this.xmlCompile(conPlat ,"map_style","object_id","MAP_LAYER_STYLE" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "地图专题图";
		// The first three steps match the id against object_id, but this step matches it against
		// layer_id.
		itemHash = this.xmlCompile(conPlat ,"map_chart","layer_id","MAP_CHART" ,this.id ,type , comment,itemHash,installArray,systemId,userId);

		return itemHash;

	}
}
