/*
 * Builds a translation table for menu titles, keyed by title text, from one locale column of the
 * i18n_index table, and writes edits back. load reads every stored row of the configured object
 * type, then uses getTranslatable to walk the menu tree and join each distinct title to its saved
 * translation. create writes one update or insert per content row, filing each under a system id
 * found from the menu's place in the object tree, and then calls reload.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.menu.Menu;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.ui.menu.TopMenu;
import com.drariria.util.Log;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class UpdatableMenuDictionary extends UpdatableSubTableDictionary {

	public UpdatableMenuDictionary(String locale, String name) {
		super(locale, name);
		// The name must contain a colon, or substring throws; for "sys:5", objectId becomes "sys"
		// and objectType becomes "5".
		objectId = name.substring(0, name.indexOf(":"));
		objectType = name.substring(name.indexOf(":")+1,name.length());
	}

	/**
	 * Always reports the dictionary as present, replacing the base class's database check.
	 */
	public boolean exists(Param param) {
		return true;
	}

	public void load(Param param) {
		if (loaded)
			return;

		referenceTable = null;
		try {
			Connection con = param.getConnection("plat");
			String[][] transTable = con
					.get("select index_key,"
							+ locale
							+ ",object_id from $[plat].i18n_index where object_type=?",
							new String[] { objectType });
			// Set before the rows are built; a failure further down clears it again, with a null
			// table.
			loaded = true;
			// If an index_key appears in several rows, the last one read wins.
			HashMap<String, String> transMap = new HashMap<String, String>();
			for (int i = 0; i < transTable.length; i++) {
				transMap.put(transTable[i][0], transTable[i][1]);
			}
			HashSet<String> transSet = new HashSet<String>();
			ArrayList<String[]> arrList = new ArrayList<String[]>();
			String[][] transMenus = getTranslatable(param);
			for (int i = 0; i < transMenus.length; i++) {
				// Only the first pair with a given title becomes a row, so menus that share a
				// title share one row carrying the first menu's id.
				if (!transSet.contains(transMenus[i][1])) {
					transSet.add(transMenus[i][1]);
					// Row layout: title as key, translation or empty string, menu id, fixed
					// category label.
					String[] arr = new String[4];
					arr[0] = transMenus[i][1];

					arr[2] = transMenus[i][0];
					arr[3] = "菜单";
					if (transMap.containsKey(transMenus[i][1])) {
						arr[1] = transMap.get(transMenus[i][1]);
					} else {
						arr[1] = "";
					}
					arrList.add(arr);
				}
			}
			referenceTable = new String[arrList.size()][4];
			arrList.toArray(referenceTable);
		} catch (Exception e) {
			referenceTable = null;
			loaded = false;
			e.printStackTrace();
			Log.error("国际化字典载入错误。");
		}
	}

	public void create(Param param, String[][] content) {
		// Content rows are read as menu id, index key and translation, then reordered to match the
		// parameters of both statements below: translation, menu id, key, object type.
		String[][] r = new String[content.length][4];
		Connection conPlat = param.getConnection("plat");
		for (int i = 0; i < r.length; i++) {
			r[i][0] = content[i][2];
			r[i][1] = content[i][0];
			r[i][2] = content[i][1];
			r[i][3] = objectType;
			String user_id = param.getStr("userId");
			// This is a local, not the field; it names the workbench object used only to find the
			// system id.
			String objectId = "";
			Menu mu = MenuFactory.getInstance().getMenu(r[i][1]);
			// A top menu stands for itself; other menus use their linked object, or their parent's
			// id when no object is linked.
			if (mu.isTopMenu()) {
				objectId = r[i][1];
			} else {
				objectId = mu.getLinkedObjectId();
				if (objectId == null || objectId.equals("")) {

					Menu mup = mu.getParent();
					objectId = mup.getId();
				}
			}

			ObjectNode moduleNode = ObjectManager.getObject(objectId);
			String systemId = "";
			// A missing object, or a null from upTo(0), files the row under system id "0".
			if (moduleNode == null) {
				systemId = "0";
			} else {
				ObjectNode systemNode = moduleNode.upTo(0);
				if (systemNode != null) {
					systemId = systemNode.getId();
				} else {
					systemId = "0";
				}
			}
			// The lookup matches on menu id as well as key, so the same key under another menu
			// gets its own row.
			String[][] existing = conPlat
					.get("select index_key from $[plat].i18n_index where object_id=? and  index_key=? and object_type=? ",
							new String[] { r[i][1], r[i][2], objectType });
			if (existing.length > 0) {
				conPlat.exec("update $[plat].i18n_index set " + locale
						+ " = ? where object_id=? and  index_key"
						+ "=? and object_type=?  ", r[i], conPlat, systemId,
						user_id);
			} else {
				conPlat.exec("insert into $[plat].i18n_index (" + locale
						+ ",object_id,index_key,object_type)values(?,?,?,?)", r[i],
						conPlat, systemId, user_id);
			}
		}
		// reload runs once, after all rows are written.
		reload(param);
	}

	/**
	 * Writes nothing to the table; it only reloads.
	 */
	public void destroy(Param param) {
		reload(param);
	}

	/**
	 * Adds the given menu, then descends only into children that are system top menus; other
	 * children and their subtrees are left out.
	 */
	private void addSysMenu(ArrayList<String> titles, ArrayList<String> ids,
			Menu menu) {
		titles.add(menu.getTitle());
		ids.add(menu.getId());
		if (menu.hasChild()) {
			Iterable<Menu> childs = menu.getChilds();
			for (Menu m : childs) {
				if (m.isTopMenu()) {
					TopMenu tm = (TopMenu) m;
					if (tm.isSystem()) {
						addSysMenu(titles, ids, m);
					}
				}
			}
		}
	}

	/**
	 * Walks in pre-order, adding the given menu and then every menu below it.
	 */
	private void addMenu(ArrayList<String> titles, ArrayList<String> ids,
			Menu menu) {
		titles.add(menu.getTitle());
		ids.add(menu.getId());
		if (menu.hasChild()) {
			Iterable<Menu> childs = menu.getChilds();
			for (Menu m : childs) {
				addMenu(titles, ids, m);
			}
		}
	}

	public String[][] getTranslatable(Param param) {
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> ids = new ArrayList<String>();
		HashSet<String[]> set=new HashSet<String[]>();
		// For "sys", the walk starts at the menu root; otherwise it starts at each child from
		// getChilds(6) whose id is also a menu id.
		if (objectId.equals("sys")) {
			addSysMenu(titles, ids, MenuFactory.getInstance().getRoot());
			for (int i = 0; i < titles.size(); i++) {
				if (!set.contains(titles.get(i))) {
					String[] arr=new String[2];
					arr[0]=ids.get(i);
					arr[1]=titles.get(i);
					set.add(arr);
				}
			}
		} else {
			ObjectNode node = ObjectManager.getObject(objectId);
			ObjectNode[] topNodes = node.getChilds(6);
			for (int j = 0; j < topNodes.length; j++) {
				if (MenuFactory.getInstance().getMenu(topNodes[j].getId()) != null) {
					addMenu(titles, ids, MenuFactory.getInstance().getMenu(
							topNodes[j].getId()));
				}
			}
			for (int i = 0; i < titles.size(); i++) {
				if (!set.contains(titles.get(i))) {
					String[] arr=new String[2];
					arr[0]=ids.get(i);
					arr[1]=titles.get(i);
					set.add(arr);
				}
			}
		}
		// Rows are [menu id, title], in HashSet iteration order rather than tree order.
		return set.toArray(new String[set.size()][2]);
	}
}
