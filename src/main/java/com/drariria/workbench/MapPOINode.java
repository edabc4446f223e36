/*
 * Handles deleting or exporting to XML a point of interest through three inherited xmlCompile
 * calls on this node's id: object_base (MAPPOI_OBJECT), map_poi (MAP_POI) and map_style
 * (MAP_POI_STYLE), each matched on object_id. drop uses "delete" mode with the caller's system and
 * user ids, and getXML uses "xml" mode with empty ids. One itemHash is passed through every call
 * and returned.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class MapPOINode extends ObjectNode {
	private static final long serialVersionUID = 1L;
	
	public MapPOINode(String objectId,String object_name,int object_type){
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
		String comment = "兴趣对象定义";
		itemHash = this.xmlCompile(conPlat ,"object_base","object_id","MAPPOI_OBJECT" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "兴趣对象";
		itemHash = this.xmlCompile(conPlat ,"map_poi","object_id","MAP_POI" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "图层样式图";
		// MapLayerNode processes the same map_style table under MAP_LAYER_STYLE; here the tag is
		// MAP_POI_STYLE.
		itemHash = this.xmlCompile(conPlat ,"map_style","object_id","MAP_POI_STYLE" ,this.id ,type , comment,itemHash,installArray,systemId,userId);

		return itemHash;

	}
}
