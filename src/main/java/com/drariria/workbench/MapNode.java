/*
 * Handles deleting or exporting to XML a map object through two inherited xmlCompile calls on this
 * node's id: object_base under the MAP_OBJ tag, then map_base under MAP, both matched on
 * object_id. drop runs them in "delete" mode with the caller's system and user ids, and getXML
 * runs them in "xml" mode with empty ids, passing one itemHash through both calls.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class MapNode extends ObjectNode {
	private static final long serialVersionUID = 1L;
	
	public MapNode(String objectId,String object_name,int object_type){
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
		// Export takes no system or user context, so empty strings fill those two parameters.
		itemHash = this.processObject(conPlat, "xml", itemHash,installArray, "","");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId,String userId){
		String comment = "地图对象定义";
		itemHash = this.xmlCompile(conPlat ,"object_base","object_id","MAP_OBJ" ,this.id ,type , comment,itemHash,installArray,systemId,userId);
		comment = "地图";
		itemHash = this.xmlCompile(conPlat ,"map_base","object_id","MAP" ,this.id ,type , comment,itemHash,installArray,systemId,userId);

		return itemHash;

	}
}
