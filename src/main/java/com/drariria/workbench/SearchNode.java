/*
 * Describes a search object through two xmlCompile passes, object_base and then search_base, both
 * keyed by object_id and fed this node's id. drop runs them in "delete" mode and afterwards
 * removes this id from the SearchFactory singleton, while getXML runs them in "xml" mode with
 * empty system and user ids. The same itemHash is passed into each step and handed back to the
 * caller.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;
import com.drariria.workbench.search.SearchFactory;

import java.util.Hashtable;

/**
 * 搜索引擎对象
 * 
 */
public class SearchNode extends ObjectNode {

	private static final long serialVersionUID = 6248646064377273589L;

	public SearchNode(final String objectId, final String object_name, final int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		// Eviction happens after the delete passes; an exception in processObject skips it and
		// leaves the cached entry in place.
		SearchFactory.getInstance().remove(id);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// No system or user id exists for export, so both are sent as empty strings.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "基础对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "SEARCH_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		comment = "搜索引擎对象定义";
		// Uses the SEARCH_BASE tag; this second pass receives the table returned by the
		// object_base pass.
		itemHash = xmlCompile(conPlat, "search_base", "object_id", "SEARCH_BASE", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		return itemHash;
	}

}
