/*
 * Handles one integration object, whose rows come from object base and integrate_base, both keyed
 * by object_id. drop processes them in delete mode and then removes the entry from
 * IntegrateFactory; getXML processes them in xml mode with empty system and user ids. The menu id
 * is stored and has accessors, but processObject does not use it.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.integrate.IntegrateFactory;

import java.util.Hashtable;

public class IntegrateNode extends ObjectNode {
 private static final long serialVersionUID = 1L;

 /**
  * 节点对应的菜单节点。
  */
 String			menuId	= null;

	/**
	 * Stores all four arguments; the first three go to fields inherited from ObjectNode.
	 */
	public IntegrateNode(String objectId, String object_name, int object_type, String menuId) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
		this.menuId = menuId;
	}
	
	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray,String systemId,String userId) {
		itemHash = processObject(conPlat,"delete",itemHash,installArray,systemId,userId);
		// The factory entry is removed only after processObject returns, so an exception there
		// leaves it cached.
		IntegrateFactory ifactory = IntegrateFactory.getInstance();
		ifactory.remove(String.valueOf(this.id));
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray) {
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}
	
	
	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId, String userId) {
		String comment = "集成对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "INTEGRATE_OBJ", id, type, comment, itemHash, installArray, systemId, userId);
		//读取其他对象数据
		comment = "模块基础定义";
		itemHash = xmlCompile(conPlat, "integrate_base", "object_id", "INTEGRATE", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}

	/**
	 * @return the menuId
	 */
	public String getMenuId() {
		return menuId;
	}

	/**
	 * @param menuId the menuId to set
	 */
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
}
