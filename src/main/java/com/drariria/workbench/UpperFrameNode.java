/*
 * Handles an upper-frame object with a single xmlCompile pass over object_base, keyed by object_id
 * with this node's id and tagged UPPER_FRAME_OBJ. drop runs it in "delete" mode with the caller's
 * system and user ids, and getXML in "xml" mode with empty ones; both return the table that pass
 * gives back.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

/**
 * 上框架
 * 
 */
public class UpperFrameNode extends ObjectNode {

	private static final long serialVersionUID = 1L;

	public UpperFrameNode(final String objectId, final String object_name, final int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}
	
	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		// The caller's systemId and userId reach xmlCompile only on this delete path.
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// getXML sends empty strings for both ids.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "上框架定义";
		// This one pass is the whole description; no frame-specific table follows it.
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "UPPER_FRAME_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		
		return itemHash;
	}

}
