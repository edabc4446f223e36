/*
 * Describes a user category through two xmlCompile passes, object_base and then sys_user_type,
 * both keyed by object_id with this node's id. drop runs them in "delete" mode with the caller's
 * system and user ids, and getXML in "xml" mode with empty ones. The table returned by the first
 * pass is fed to the second, then returned.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

/**
 * 用户类别对象
 * 
 */
public class UserTypeNode extends ObjectNode {

	private static final long serialVersionUID = 3334618547243783901L;

	public UserTypeNode(final String object_id, final String object_name, final int object_type) {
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
		// Export passes empty strings as systemId and userId.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "用户类别对象定义";
		// Uses the USER_TYPE_OBJ tag; its result becomes the itemHash that the sys_user_type pass
		// receives.
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "USER_TYPE_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		comment = "用户类别基础定义";
		// The category's own table is handled second, under the SYS_USER_TYPE tag.
		itemHash = xmlCompile(conPlat, "sys_user_type", "object_id", "SYS_USER_TYPE", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		return itemHash;
	}

}
