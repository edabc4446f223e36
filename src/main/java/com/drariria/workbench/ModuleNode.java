/*
 * Handles deleting or exporting to XML a module through inherited xmlCompile calls on object_base
 * (MOD_OBJ) and mod_base (MODULE). When MOD_OBJ_OBJECT_ID is present in itemHash, a third call
 * runs on sys_application, matched on object_id against that value. drop also removes this id from
 * the ModuleFactory singleton once the chain returns. The menuId given at construction is used
 * here only by its getter and setter.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.module.ModuleFactory;

import java.util.Hashtable;

public class ModuleNode extends ObjectNode {
	private static final long serialVersionUID = 1278831548415284806L;
	/**
	 * ObjectFactory passes mod_base's menu_id here. It is null when the preloaded map lacks this
	 * id, and "0" when the fallback query finds no row.
	 */
	String menuId = null; //模块菜单ID
	public ModuleNode(String objectId,String object_name,int object_type,String menuId){
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
		this.menuId = menuId;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId) {
		itemHash = this.processObject(conPlat, "delete", itemHash, installArray, systemId, userId);

		ModuleFactory mf = ModuleFactory.getInstance();
		// This runs only after processObject returns normally, so if the chain throws, the module
		// stays registered in the factory.
		mf.remove(String.valueOf(this.id));
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray){
		itemHash = this.processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat,String type,Hashtable<String, String> itemHash,JSONArray installArray,String systemId,String userId){
		String comment = "模块对象定义";
		itemHash = this.xmlCompile(conPlat ,"object_base" ,"object_id" ,"MOD_OBJ" ,this.id ,type , comment, itemHash, installArray, systemId, userId);
		comment = "模块基础定义";
		itemHash = this.xmlCompile(conPlat ,"mod_base" ,"object_id" ,"MODULE" ,this.id ,type , comment ,itemHash, installArray, systemId, userId);
		// The guard keeps toString from being called on a missing key; without MOD_OBJ_OBJECT_ID
		// the menu step is skipped.
		if(itemHash.get("MOD_OBJ_OBJECT_ID") != null){
			comment = "模块菜单定义";
			itemHash = this.xmlCompile(conPlat ,"sys_application" ,"object_id" ,"MODULE_MENU" ,itemHash.get("MOD_OBJ_OBJECT_ID").toString() ,type , comment ,itemHash, installArray, systemId, userId);
		}
		return itemHash;
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

}
