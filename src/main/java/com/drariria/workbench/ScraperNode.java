/*
 * Describes a scraper object to the workbench by running two xmlCompile passes with this node's
 * id, first over object_base and then over scraper_base, both keyed by object_id. drop and getXML
 * share processObject and differ only in the mode string they pass, "delete" or "xml", and in
 * whether the caller's system and user ids are forwarded. Each pass returns the table that the
 * next pass receives.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

/**
 * 引擎对象
 * 
 */
public class ScraperNode extends ObjectNode {

	private static final long serialVersionUID = 1L;

	public ScraperNode(final String objectId, final String object_name, final int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		// Deletion mode forwards the caller's systemId and userId unchanged to both xmlCompile
		// passes.
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// Export has no system or user context here, so empty strings go to xmlCompile for both
		// ids.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "引擎对象定义";
		// The returned table replaces itemHash, so the scraper_base pass below sees anything this
		// first pass added.
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "SCRAPER_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		comment = "引擎对象基础定义";
		itemHash = xmlCompile(conPlat, "scraper_base", "object_id", "SCRAPER", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		return itemHash;
	}

}
