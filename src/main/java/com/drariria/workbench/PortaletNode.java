/*
 * Tree node for a business portlet. processObject runs xmlCompile on the node's id against
 * object_base (token PORTALET_OBJ) and then against portlet_base keyed by portalet_id (token
 * PORTALET), sharing one itemHash, for both export and delete.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.bi.PortaletFactory;
import org.json.JSONArray;

import java.util.Hashtable;

public class PortaletNode extends ObjectNode
{
	private static final long serialVersionUID = -7421128744675670701L;

	public PortaletNode(String objectId, String object_name, int object_type)
	{
		this.id = objectId;
		this.name = object_name;
		this.type = object_type;
	}

	@Override
	public Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId)
	{
		// The rows are deleted first, and only then is the entry under this id removed from the
		// PortaletFactory instance. If either xmlCompile call throws, the factory entry stays.
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		PortaletFactory pf = PortaletFactory.getInstance();
		pf.remove(String.valueOf(id));
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray)
	{
		// Export only reads, so empty system and user ids are enough.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(Connection conPlat, String type, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId)
	{
		String comment = "业务门户对象定义";
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "PORTALET_OBJ", id, type, comment, itemHash, installArray, systemId, userId);
		comment = "业务门户基础定义";
		itemHash = xmlCompile(conPlat, "portlet_base", "portalet_id", "PORTALET", id, type, comment, itemHash, installArray, systemId, userId);
		return itemHash;
	}

}
