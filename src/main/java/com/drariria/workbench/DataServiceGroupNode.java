/*
 * Handles one data service group, which has a single object base row keyed by object_id. drop
 * handles it in delete mode and getXML in xml mode with empty system and user ids. Both go through
 * processObject, which makes one xmlCompile call and returns its map; no factory cache is touched.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class DataServiceGroupNode extends ObjectNode {
 private static final long serialVersionUID = -6374407236689725024L;

	/**
	 * Stores the arguments in the fields inherited from ObjectNode.
	 */
	public DataServiceGroupNode(String objectId, String object_name, int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}
	
	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray,String systemId,String userId) {
		itemHash = processObject(conPlat,"delete",itemHash,installArray,systemId,userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray) {
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}
	
	
	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId, String userId) {
		String comment = "服务组对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "DATASERVICEGROUP_OBJ", this.id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
