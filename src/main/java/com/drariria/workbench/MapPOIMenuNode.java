/*
 * Handles deleting or exporting to XML a POI menu object through one inherited xmlCompile call on
 * object_base, tagged MAPMENU_OBJECT and matched on object_id. drop passes "delete" with the
 * caller's system and user ids, and getXML passes "xml" with empty ids; either way that call's
 * itemHash is returned.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class MapPOIMenuNode extends ObjectNode {
	private static final long serialVersionUID = 1L;
	
	public MapPOIMenuNode(String objectId,String object_name,int object_type){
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
		String comment = "兴趣对象菜单定义";
		// object_base is the only table processed for this type, so no step follows.
		itemHash = this.xmlCompile(conPlat ,"object_base","object_id","MAPMENU_OBJECT" ,this.id ,type , comment,itemHash,installArray,systemId,userId);

		return itemHash;

	}
}
