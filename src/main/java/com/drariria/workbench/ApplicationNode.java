/*
 * Builds the platform rows that make up one application through a fixed chain of steps, for
 * deletion or XML export. drop and getXML both call processObject with a mode string. Each step
 * passes itemHash to xmlCompile and keeps the map it returns, so later steps read keys such as
 * APPLICATION_OBJECT_ID from what the earlier steps returned. Only the second-level dictionary
 * step runs on a connection to the application's own database link.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.application.Application;
import com.drariria.workbench.application.ApplicationFactory;

import java.util.Hashtable;

public class ApplicationNode extends ObjectNode {
	private static final long	serialVersionUID	= 52339947969063197L;

	/**
	 * Copies the three arguments into the id, name and type fields inherited from ObjectNode.
	 */
	public ApplicationNode(String object_id, String object_name, int object_type) {
		this.id = object_id;
		this.name = object_name;
		this.type = object_type;
	}

	/**
	 * The cached application is removed from the factory after its rows are processed, since
	 * processObject reads it through the factory; a later lookup by this id then misses the cache.
	 */
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId) {
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		ApplicationFactory.getInstance().remove(this.id);
		return itemHash;
	}

	/**
	 * Runs the same chain in xml mode, with empty strings for systemId and userId.
	 */
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray) {
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat, String type, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId) {

		// 添加应用对象
		String comment = "应用对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "APPLICATION_OBJECT", this.id, type, comment, itemHash, installArray, systemId, userId);
		// 读取应用对象信息
		ApplicationFactory	appFactory	= ApplicationFactory.getInstance();
		// The application is read through the factory cache before the dependent steps run,
		// because its database link picks the connection for the second-level dictionary step.
		Application			app			= appFactory.getApplication(conPlat, this.id);
		String dbLink = app.getDatabaseLink();
		comment = "应用定义";
		itemHash = xmlCompile(conPlat, "application_base", "object_id", "APPLICATION", this.id, type, comment, itemHash, installArray, systemId, userId);
		// Each conditional step runs only when the key it needs is present in the map returned so
		// far; if the key is missing, that step is skipped.
		if (itemHash.get("APPLICATION_TAB_FORDER") != null) {
			comment = "应用目录定义";
			itemHash = xmlCompile(conPlat, "sys__forder", "forder_id", "SYS__FORDER", itemHash.get("APPLICATION_TAB_FORDER").toString(), type, comment, itemHash, installArray, systemId, userId);
		}
		if (itemHash.get("APPLICATION_OBJECT_ID") != null) {
			comment = "应用菜单定义";
			itemHash = xmlCompile(conPlat, "sys_application", "object_id", "MENU", itemHash.get("APPLICATION_OBJECT_ID").toString(), type, comment, itemHash, installArray, systemId, userId);
		}
		// This check reads the map returned by the menu step, so any value that step left under
		// APPLICATION_OBJECT_ID is the one used here.
		if (itemHash.get("APPLICATION_OBJECT_ID") != null) {
			comment = "字典类别定义";
			itemHash = xmlCompile(conPlat, "dict_kind", "application_obj_id", "DICT_KIND", itemHash.get("APPLICATION_OBJECT_ID").toString(), type, comment, itemHash, installArray, systemId, userId);
		}

		if (itemHash.get("DICT_KIND_KIND_ID") != null) {
			comment = "一级字典定义";
			itemHash = xmlCompile(conPlat, "first_dict", "kind_id", "FIRST_DICT", itemHash.get("DICT_KIND_KIND_ID").toString(), type, comment, itemHash, installArray, true, systemId, userId);
		}

		if (itemHash.get("FIRST_DICT_OPTION_ID") != null) {
			comment = "二级字典定义";
			Connection conApp;
			try {
				// If getting the connection or this step throws, the exception is printed and
				// swallowed, and itemHash keeps the value returned by the first-level dictionary
				// step.
				conApp = ObjectManager.getConnection(dbLink);

				// 一级字典的 OPTION_ID 为二级字典的条件语句;
				itemHash = xmlCompile(conApp, "second_dict", "option_id", "SECOND_DICT", itemHash.get("FIRST_DICT_OPTION_ID").toString(), type, comment, itemHash, installArray, systemId, userId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return itemHash;

	}
}
