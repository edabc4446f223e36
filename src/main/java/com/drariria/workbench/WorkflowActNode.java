/*
 * Exports or deletes one workflow activity by passing its id through xmlCompile for object_base
 * under the WORKFLOW_ACT_OBJ prefix and then for workflowact, both keyed by object_id. drop and
 * getXML share processObject and differ only in the mode string and in whether system and user ids
 * are supplied.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

/**
 * 工作流对象
 * 
 * 
 */
public class WorkflowActNode extends ObjectNode {

	private static final long serialVersionUID = -3746600800931984211L;

	public WorkflowActNode(String objectId, String object_name, int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat,
			Hashtable<String, String> itemHash, JSONArray installArray,
			String systemId, String userId) {
		itemHash = this.processObject(conPlat, "delete", itemHash, installArray,
				systemId, userId);

		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat,
			Hashtable<String, String> itemHash, JSONArray installArray) {
		itemHash = this.processObject(conPlat, "xml", itemHash, installArray,
				"", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat,
			String type, Hashtable<String, String> itemHash,
			JSONArray installArray, String systemId, String userId) {
		// 定义记录
		String comment = "工作流对象定义";
		// The object_base step runs before the workflowact step, and each call receives the hash
		// returned by the one before it.
		itemHash = this.xmlCompile(conPlat, "object_base", "object_id",
				"WORKFLOW_ACT_OBJ", id, type, comment, itemHash, installArray,
				systemId, userId);

		comment = "工作流基础定义";
		itemHash = this.xmlCompile(conPlat, "workflowact", "object_id",
				"WORKFLOW_ACT", id, type, comment, itemHash, installArray,
				systemId, userId);

		return itemHash;

	}
}
