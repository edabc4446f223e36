/*
 * Exports or deletes a workflow definition, covering object_base, workflow_base and
 * workflow_instance in that order through xmlCompile. Before a delete, drop also evicts each of
 * the workflow's instances from the shared DefaultConfiguration, loading that configuration on
 * first use.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.opensymphony.workflow.FactoryException;
import com.drariria.workflow.config.Configuration;
import com.drariria.workflow.config.DefaultConfiguration;

import java.util.Hashtable;

/**
 * 工作流对象
 * 
 * 
 */
public class WorkflowNode extends ObjectNode {

	private static final long serialVersionUID = 1L;

	public WorkflowNode(String objectId, String object_name, int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat,
			Hashtable<String, String> itemHash, JSONArray installArray,
			String systemId, String userId) {
		// Runs before the delete pass so the join below still finds the workflow_base and
		// workflow_instance rows it needs.
		removeConfiguration(conPlat, String.valueOf(id));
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
		itemHash = this.xmlCompile(conPlat, "object_base", "object_id",
				"WORKFLOW_OBJ", id, type, comment, itemHash, installArray,
				systemId, userId);

		comment = "工作流基础定义";
		itemHash = this.xmlCompile(conPlat, "workflow_base", "object_id",
				"WORKFLOW", id, type, comment, itemHash, installArray,
				systemId, userId);

		comment = "工作流实例定义";
		// Instance rows are matched on workflowid rather than object_id, the same link the join in
		// removeConfiguration uses.
		itemHash = this.xmlCompile(conPlat, "workflow_instance", "workflowid",
				"WORKFLOW_INSTANCE", id, type, comment, itemHash, installArray,
				systemId, userId);
		return itemHash;

	}

	/**
	 * 清除内存中的工作流控件节点
	 * 
	 * @param conPlat
	 * @param parentId
	 */
	private void removeConfiguration(Connection conPlat, String parentId) {

		// Each returned row holds one instance_id in column 0; with no rows nothing is evicted.
		String[][] wfInstance = conPlat
				.get("select b.instance_id from $[plat].workflow_base a,$[plat].workflow_instance b where a.object_id=b.workflowid and  a.object_id=?",
						new String[] { parentId }, 0);
		for (int i = 0; i < wfInstance.length; i++) {
			try {
				// A FactoryException for one instance is dropped so the remaining instances are
				// still processed.
				Configuration workflow = this.getConfiguration();
				workflow.removeWorkflow(wfInstance[i][0]);
			} catch (FactoryException e) {

			}
		}
	}

	/**
	 * Loads the singleton configuration only when it is not yet initialized; on a load failure it
	 * prints the error and returns null instead of the configuration.
	 */
	private Configuration getConfiguration() {

		Configuration config = DefaultConfiguration.INSTANCE;
		if (!config.isInitialized()) {
			try {
				config.load();
			} catch (FactoryException e) {
				e.printStackTrace();
				return null;
			}
		}
		return config;
	}
}
