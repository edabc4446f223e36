/*
 * Describes a search category object through three xmlCompile passes over object_base,
 * search_category and ctrl_condition, all keyed by object_id with this node's id and run in that
 * order. itemHash is threaded through every pass and returned to the caller. drop runs the passes
 * in "delete" mode and then evicts this id from the SearchFactory singleton; getXML runs them in
 * "xml" mode with empty system and user ids and leaves the factory untouched.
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
public class SearchCategoryNode extends ObjectNode {

	private static final long serialVersionUID = 1L;

	public SearchCategoryNode(final String objectId, final String object_name, final int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		// Runs only after processObject returns, so if a pass throws, the cached search entry for
		// this id is kept.
		SearchFactory.getInstance().remove(id);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// Export passes empty strings for systemId and userId.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "基础对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "SEARCH_CATEGORY_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		comment = "搜索引擎对象定义";
		itemHash = xmlCompile(conPlat, "search_category", "object_id", "SEARCH_CATEGORY", this.id, type, comment, itemHash,
				installArray, systemId, userId);
		
		comment = "扩展条件定义";
		// The extension-condition rows come last, tagged SEARCH_CATEGORY_CTRL_CONDITION, and see
		// everything the two earlier passes put into itemHash.
		itemHash = xmlCompile(conPlat, "ctrl_condition", "object_id", "SEARCH_CATEGORY_CTRL_CONDITION", this.id, type, comment, itemHash,
				installArray, systemId, userId);
		
		return itemHash;
	}

}
