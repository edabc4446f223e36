/*
 * Describes a function-permission strategy through three xmlCompile passes run in a fixed order,
 * object_base, sys_strategy and sys_strategy_auth, each fed this node's id. drop uses "delete"
 * mode with the caller's ids, and getXML uses "xml" mode with empty ones. The returned itemHash of
 * each pass is handed to the next and finally to the caller.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

/**
 * 功能权限策略
 * 
 */
public class StrategyNode extends ObjectNode {

	private static final long serialVersionUID = 1L;

	public StrategyNode(final String object_id, final String object_name, final int object_type) {
		this.id = object_id;
		this.name = object_name;
		this.type = object_type;
	}
	
	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// Export forwards empty strings as systemId and userId.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}
	
	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "功能权限策略对象定义";
		// Only this first pass keys on object_id; the two strategy tables below match the same id
		// against strategy_id instead.
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "SYS_STRATEGY_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);
		
		comment = "功能权限策略基础定义";
		// Tagged APPLICATION_STRATEGY, so its entries differ in name from the sys_strategy table
		// it reads.
		itemHash = xmlCompile(conPlat, "sys_strategy", "strategy_id", "APPLICATION_STRATEGY", this.id, type, comment, itemHash,
				installArray, systemId, userId);
		
		comment = "功能权限策略定义";
		// The authorisation rows are handled last and see whatever the two earlier passes added to
		// itemHash.
		itemHash = xmlCompile(conPlat, "sys_strategy_auth", "strategy_id", "SYS_STRATEGY_AUTH", this.id, type, comment, itemHash,
				installArray, systemId, userId);
		
		return itemHash;
	}

}
