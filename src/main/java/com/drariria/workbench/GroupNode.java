/*
 * Handles one function group, whose rows come from object base keyed by object_id and from
 * application_group keyed by group_id, both using this node's id. drop passes delete mode with the
 * system and user ids, and getXML passes xml mode with empty ones. processObject passes itemHash
 * through the two xmlCompile calls in that order.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class GroupNode extends ObjectNode {
 private static final long serialVersionUID 	= 5617598923159896308L;

	/**
	 * Sets the inherited id, name and type fields.
	 */
	public GroupNode(String object_id,String object_name,int object_type) {
		this.id = object_id;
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
		String comment = "功能组对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "APP_GROUP_OBJ", id, type, comment, itemHash, installArray, systemId, userId);
		//读取其他对象数据
		comment = "功能组基础定义";
		itemHash = xmlCompile(conPlat, "application_group", "group_id", "APPLICATION_GROUP", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
