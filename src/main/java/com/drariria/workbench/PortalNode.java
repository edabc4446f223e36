/*
 * Tree node for a portal. Export and removal both go through processObject, which runs xmlCompile
 * on the node's id against object_base (token PORTAL_OBJ) and then against portal_base keyed by
 * portal_id (token PORTAL_BASE). One itemHash is threaded through both calls.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import org.json.JSONArray;

import java.util.Hashtable;

public class PortalNode extends ObjectNode
{
	private static final long serialVersionUID = -2432500566246258655L;

	public PortalNode(String object_id, String object_name, int object_type)
	{
		this.id = object_id;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId)
	{
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray)
	{
		// Export writes no rows, so empty system and user ids are enough here; xmlCompile uses
		// them only in its delete branch.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat, String type, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId)
	{
		String comment = "门户对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "PORTAL_OBJ", id, type, comment, itemHash, installArray, systemId, userId);
		comment = "门户对象基础定义";
		itemHash = xmlCompile(conPlat, "portal_base", "portal_id", "PORTAL_BASE", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}
}
