/*
 * Handles one lower frame object, which has a single object base row keyed by object_id. drop
 * passes delete mode with the system and user ids, and getXML passes xml mode with empty strings.
 * Both funnel into processObject, which returns the map from its one xmlCompile call.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class LowerFrameNode extends ObjectNode {
 private static final long serialVersionUID = 1L;

	/**
	 * Copies the arguments into the inherited id, name and type fields.
	 */
	public LowerFrameNode(String objectId,String object_name,int object_type) {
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
		String comment = "下框架定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "LOWER_FRAME_OBJ", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
