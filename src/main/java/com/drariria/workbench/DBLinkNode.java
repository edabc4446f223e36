/*
 * Handles one database link object, whose rows are in the object base and sys_database tables.
 * drop runs processObject in delete mode with the system and user ids, and getXML runs it in xml
 * mode with empty ones. Both xmlCompile calls use object_id as the key column and share the same
 * comment text.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class DBLinkNode extends ObjectNode {
 private static final long serialVersionUID = 1L;

	/**
	 * Sets the id, name and type fields inherited from ObjectNode.
	 */
	public DBLinkNode(String object_id,String object_name,int object_type) {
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
		String comment = "数据库连接对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "DB_LINK_OBJ", id, type, comment, itemHash, installArray, systemId, userId);
		comment = "数据库连接对象定义";
		itemHash = xmlCompile(conPlat, "sys_database", "object_id", "SYS_DATABASE", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
