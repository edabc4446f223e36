/*
 * Describes a system frame through a chain of xmlCompile passes: object_base, system_base, the
 * folder table and unit groups, and then unit rows when a group id is known. itemHash carries
 * results from pass to pass, and the unit pass reads its key from it. drop runs the chain in
 * "delete" mode and then removes this id from the SysFactory singleton; getXML runs it in "xml"
 * mode with empty system and user ids.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.system.SysFactory;

import java.util.Hashtable;

/**
 * 系统框架
 * 
 */
public class SystemNode extends ObjectNode {

	private static final long serialVersionUID = 2701869545572844361L;

	public SystemNode(final String object_id, final String object_name, final int object_type) {
		this.id = object_id;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		// Reached only if processObject returns normally, so a failing pass leaves the cached
		// system entry in place.
		SysFactory.getInstance().remove(id);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "系统对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "SYSTEM_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		comment = "系统基础定义";
		// Keyed by system_id instead of object_id, with this node's id as the value.
		itemHash = xmlCompile(conPlat, "system_base", "system_id", "SYSTEM", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		// 目录节点
		comment = "目录定义";
		itemHash = xmlCompile(conPlat, "sys__forder", "object_id", "SYS_FORDER", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		// 量纲组
		comment = "量纲组定义";
		// Unit groups are also matched on system_id; this pass has to run before the unit block,
		// which reads UNIT_GROUP_ID from the table returned here.
		itemHash = xmlCompile(conPlat, "unit_group", "system_id", "UNIT_GROUP", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		// 量纲
		if (itemHash.get("UNIT_GROUP_ID") != null) {
			// Without a UNIT_GROUP_ID entry, no unit pass runs and the chain ends after the
			// groups.
			comment = "量纲定义";
			// The key here is the group id taken from itemHash, not this.id, and it is matched
			// against unit.group_id.
			itemHash = xmlCompile(conPlat, "unit", "group_id", "UNIT",
					itemHash.get("UNIT_GROUP_ID").toString(), type, comment, itemHash, installArray, systemId,
					userId);
		}

		return itemHash;
	}

}
