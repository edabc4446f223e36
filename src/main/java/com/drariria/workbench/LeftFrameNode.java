/*
 * Handles one left frame object, whose only row is the object base entry keyed by object_id. drop
 * handles it in delete mode with the system and user ids, and getXML handles it in xml mode with
 * empty ones. Both return the map from the single xmlCompile call in processObject.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class LeftFrameNode extends ObjectNode {
 private static final long serialVersionUID = 1L;

	/**
	 * Stores the arguments in fields inherited from ObjectNode.
	 */
	public LeftFrameNode(String objectId,String object_name,int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}
	
	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray,String systemId,String userId) {
		itemHash = processObject(conPlat, "delete", itemHash, installArray,systemId,userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray) {
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}
	
	
	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId, String userId) {
		String comment = "左框架定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "LEFT_FRAME_OBJ", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
