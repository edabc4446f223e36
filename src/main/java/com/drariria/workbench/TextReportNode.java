/*
 * Describes a text report through two xmlCompile passes, object_base and then app_text_report,
 * both keyed by object_id with this node's id. drop first evicts the report from the
 * TextReportFactory singleton and then runs the passes in "delete" mode. getXML runs them in "xml"
 * mode with empty system and user ids. itemHash is passed through both passes and returned.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.bi.TextReportFactory;
import org.json.JSONArray;

import java.util.Hashtable;

/**
 * 报表对象
 * 
 */
public class TextReportNode extends ObjectNode {

	private static final long serialVersionUID = 6118347506333739407L;

	public TextReportNode(final String objectId, final String object_name, final int object_type) {
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		TextReportFactory TF = TextReportFactory.getInstance();
		// Eviction happens before the delete passes, so the cached report is gone even if a later
		// pass throws.
		TF.remove(id);
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// Export sends empty strings as systemId and userId.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "报告对象定义";
		// The object_base pass uses the TEXTREPORT_OBJ tag.
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "TEXTREPORT_OBJ", this.id.toString(), type, comment,
				itemHash, installArray, systemId, userId);

		comment = "报告基础定义";
		// The report's own table follows and sees what the object_base pass put into itemHash.
		itemHash = xmlCompile(conPlat, "app_text_report", "object_id", "TEXTREPORT", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		return itemHash;
	}

}
