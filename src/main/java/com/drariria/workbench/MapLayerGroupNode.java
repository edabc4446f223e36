/*
 * Handles deleting or exporting to XML a map layer group through two inherited xmlCompile calls on
 * this node's id: one on object_base under the MAPLAYERGROUP_OBJECT tag, then one on
 * map_layergroup under MAP_LAYERGROUP, both matched on object_id. drop runs them in "delete" mode
 * with the caller's system and user ids, and getXML runs them in "xml" mode with empty ids.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class MapLayerGroupNode extends ObjectNode {
	private static final long serialVersionUID = 1L;
	
	public MapLayerGroupNode(String objectId,String object_name,int object_type){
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

	/**
	 * Both drop and getXML use this, so both modes cover the same tables in the same order, and
	 * the itemHash each call returns is handed to the next.
	 */
	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId,String userId){
		String comment = "地图图层分组对象定义";
		itemHash = this.xmlCompile(conPlat ,"object_base","object_id","MAPLAYERGROUP_OBJECT" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "地图图层分组";
		itemHash = this.xmlCompile(conPlat ,"map_layergroup","object_id","MAP_LAYERGROUP" ,this.id ,type , comment,itemHash,installArray,systemId,userId);

		return itemHash;

	}
}
