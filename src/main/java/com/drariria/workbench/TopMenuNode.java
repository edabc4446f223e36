/*
 * Describes a top-level navigation entry through two xmlCompile passes: object_base keyed by
 * object_id, then sys_top keyed by top_id, both with this node's id. drop runs them in "delete"
 * mode and then removes the menu for this id from the MenuFactory singleton, while getXML uses
 * "xml" mode with empty system and user ids. Each pass receives and returns itemHash.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.ui.menu.MenuFactory;
import org.json.JSONArray;

import java.util.Hashtable;

/**
 * 顶层导航定义
 * 
 */
public class TopMenuNode extends ObjectNode {

	private static final long serialVersionUID = 7156829348672880263L;

	public TopMenuNode(final String object_id, final String object_name, final int object_type) {
		this.id = object_id;
		this.name = object_name;
		this.type = object_type;
	}
	

	@Override
	public Hashtable<String, String> drop(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray, final String systemId, final String userId) {
		itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
		MenuFactory MF = MenuFactory.getInstance();
		// The menu is removed only after both delete passes return, using the id in string form.
		MF.removeMenu(id+"");
		return itemHash;
	}

	@Override
	public Hashtable<String, String> getXML(final Connection conPlat, Hashtable<String, String> itemHash,
			final JSONArray installArray) {
		// For export, systemId and userId are both empty strings.
		itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");
		return itemHash;
	}

	private Hashtable<String, String> processObject(final Connection conPlat, final String type,
			Hashtable<String, String> itemHash, final JSONArray installArray, final String systemId, final String userId) {
		String comment = "顶层导航对象";
		// The base row uses the TOP_OBJ tag.
		itemHash = xmlCompile(conPlat, "object_base", "object_id", "TOP_OBJ", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		comment = "顶层导航";
		// The navigation table matches this node's id against top_id rather than object_id.
		itemHash = xmlCompile(conPlat, "sys_top", "top_id", "SYS_TOP", this.id, type, comment, itemHash,
				installArray, systemId, userId);

		return itemHash;
	}

}
