/*
 * Exports or deletes one widget's definition by walking its definition tables in a fixed order
 * through the inherited xmlCompile, threading a single Hashtable through every call and returning
 * the last result. drop and getXML differ only in the mode string they pass to processObject, and
 * drop also evicts the widget from WidgetFactory afterwards. Which extra tables follow widget_base
 * depends on WIDGET_BASE_WIDGET_TYPE, read from the hash the widget_base step returns, so that
 * step must stay ahead of the branch.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.widget.WidgetFactory;
import com.drariria.workbench.widget.WidgetType;

import java.util.Hashtable;

/**
 * 控件树对象
 * 
 */
public class WidgetNode extends ObjectNode {

	private static final long serialVersionUID = 6990177871498997527L;
	/**
	 * Widget type given at construction; only getWidgetType reads it, while processObject branches
	 * on the stored type code instead.
	 */
	WidgetType wtype;

	public WidgetNode(String objectId, String object_name, int object_type,
			WidgetType widgetType) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
		this.wtype = widgetType;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat,
			Hashtable<String, String> itemHash, JSONArray installArray,
			String systemId, String userId) {
		itemHash = this.processObject(conPlat, "delete", itemHash, installArray,
				systemId, userId);
		// Runs after the delete pass returns, so an exception there leaves the WidgetFactory entry
		// in place.
		WidgetFactory.remove(id);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat,
			Hashtable<String, String> itemHash, JSONArray installArray) {
		// Export has no acting system or user, so both are passed as empty strings; only drop
		// forwards real ones.
		itemHash = this.processObject(conPlat, "xml", itemHash, installArray,
				"", "");
		return itemHash;
	}

	public WidgetType getWidgetType() {
		return this.wtype;
	}

	private Hashtable<String, String> processObject(Connection conPlat,
			String type, Hashtable<String, String> itemHash,
			JSONArray installArray, String systemId, String userId) {
		// 定义记录

		String comment = "控件对象定义";
		itemHash = this.xmlCompile(conPlat, "object_base", "object_id",
				"WIDGET_OBJ", String.valueOf(id).toString(), type, comment,
				itemHash, installArray, systemId, userId);

		comment = "控件基础定义";
		itemHash = this.xmlCompile(conPlat, "widget_base", "object_id",
				"WIDGET_BASE", String.valueOf(id), type, comment, itemHash,
				installArray, systemId, userId);

		// Without a type code only object_base, widget_base and prg_query run; with code "5", for
		// example, ctrl_input is added before prg_query.
		if (itemHash.get("WIDGET_BASE_WIDGET_TYPE") != null) {
			if (itemHash.get("WIDGET_BASE_WIDGET_TYPE").toString().equals("4")
					|| itemHash.get("WIDGET_BASE_WIDGET_TYPE").toString()
							.equals("5")) {

				comment = "弹出录入定义";
				itemHash = this.xmlCompile(conPlat, "ctrl_input", "object_id",
						"WIDGET_CTRL_INPUT", id, type, comment, itemHash,
						installArray, systemId, userId);
			} else if (itemHash.get("WIDGET_BASE_WIDGET_TYPE").toString()
					.equals("2")
					|| itemHash.get("WIDGET_BASE_WIDGET_TYPE").toString()
							.equals("6")) {

				comment = "树查询控件定义";
				// The tree tables are keyed by module id, and the widget's own id is passed as
				// that key.
				itemHash = this.xmlCompile(conPlat, "ctrl_tree", "module_id",
						"WIDGET_CTRL_TREE", id, type, comment, itemHash,
						installArray, systemId, userId);

				itemHash = this.xmlCompile(conPlat, "ctrl_tree_icon_map",
						"MODULE_ID", "WIDGET_CTRL_TREE_ICON_MAP", id, type,
						comment, itemHash, installArray, systemId, userId);

				itemHash = this.xmlCompile(conPlat, "prg_query", "object_id",
						"WIDGET_PRG_QUERY", id, type, comment, itemHash,
						installArray, systemId, userId);

			} else if (itemHash.get("WIDGET_BASE_WIDGET_TYPE").toString()
					.equals("7")) {

				comment = "树列表检索定义";
				itemHash = this.xmlCompile(conPlat, "ctrl_lst", "module_id",
						"WIDGET_CTRL_LST", id, type, comment, itemHash,
						installArray, systemId, userId);

			} else if (itemHash.get("WIDGET_BASE_WIDGET_TYPE").toString()
					.equals("10")) {
				// 组合条件定义
				comment = "组合条件定义";
			}
		}

		// Runs for every widget and reuses whatever label was set last, so code 7 exports
		// prg_query as "树列表检索定义" and code 10 as "组合条件定义".
		itemHash = this.xmlCompile(conPlat, "prg_query", "object_id",
				"WIDGET_PRG_QUERY", id, type, comment, itemHash, installArray,
				systemId, userId);

		return itemHash;

	}

}
