/*
 * Singleton that decides whether a module has a top search bar, builds its search editor JSON, and
 * turns submitted search values into an SQL where clause. A map keyed by module id is lazily
 * filled from ctrl_search on the first haveTopSearchBar call. Each entry starts as blankArray, and
 * getSearchEditor later replaces it with item-id/default-value pairs when the module's items have
 * defaults. getSearchCondition reads those pairs whenever the request carries no usable condition,
 * so it, register and removeSearchBar depend on the map having been built first.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.parser.SearchEditorBuilder;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.drariria.workbench.widget.WidgetType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TopSearchBar {
	/**
	 * Values are either the blankArray sentinel or a flat, even-length array alternating item id
	 * and raw default expression.
	 */
	HashMap<String, String[]> defaultMap = null;
	/**
	 * Compared by identity in getSearchCondition to mean "no stored defaults".
	 */
	public static String[] blankArray = new String[0];
	private static TopSearchBar _instance = new TopSearchBar();
	public static TopSearchBar getInstance() {
		return _instance;
	}
	public void rebuildMap(Connection conPlat) {
		String[][] rs = conPlat
				.get("select  module_id  from $[plat].ctrl_search group by module_id");
		// Replaces the whole map, discarding any default pairs that getSearchEditor stored
		// earlier.
		defaultMap = new HashMap<String, String[]>();
		for (String[] r : rs) {
			defaultMap.put(r[0], blankArray);
		}
	}

	public boolean haveTopSearchBar(Connection conPlat, String objectId) {
		if (defaultMap == null) {
			// Double-checked so that concurrent first callers build the map only once.
			synchronized (this) {
				if (defaultMap == null) {
					rebuildMap(conPlat);
				}
			}
		}
		return defaultMap.containsKey(objectId);
	}

	public void getSearchEditor(Param param, Connection conPlat,
			String objectId, JSONPart fixed) throws Err {
		// Row columns are 0 search_item, 1 tab_id, 2 search_title, 3 default_value, 4 widget_id,
		// in index_id order.
		String[][] rs = conPlat
				.get("select  search_item,tab_id,search_title,default_value,widget_id from $[plat].ctrl_search where module_id=? order by index_id",
						new String[] { objectId }, 0);
		if (rs != null && rs.length > 0) {
			JSONArray editors = new JSONArray();
			ArrayList<String> defList=null;
			SearchEditorBuilder sep = new SearchEditorBuilder();
			try {
				for (int i = 0; i < rs.length; i++) {
					String itemId= rs[i][1] +MetaFactory.idDelimiter+rs[i][0];
					// Items whose id has no column metadata are skipped entirely.
					MetaColumn mc = MetaFactory.getColumn(itemId);
					if (mc != null) {
						// A fresh JSON object per row keeps one editor's settings from leaking
						// into the next.
						sep.setJSON(new JSONObject());

						String paramType = rs[i][4];
						if (paramType.equals("")) {
							paramType = "0";
						}
						int width = 120;
						// A widget is looked up when the id is non-numeric or above 100, so "150"
						// or "abc" look one up while "0" or "42" use plain deal. A lookup that
						// returns null also falls back to deal.
						if (Strings.isNumeric(paramType) && Integer.parseInt(paramType) > 100 || (!Strings.isNumeric(paramType))) {
							Widget wid = WidgetFactory.getWidget(conPlat, paramType);
							if(wid!=null){
								sep.dealWidget(param, mc, wid);
							}else {
								sep.deal(param, mc);
							}
							// Width stays 120 unless the widget is a cascade select with a
							// non-zero width.
							if (wid != null && wid.getWidgetType() == WidgetType.CascadeSelect && wid.getWidgetWidth()!=0) {
								width = wid.getWidgetWidth();
							}
						} else {
							sep.deal(param, mc);
						}
						JSONObject js = sep.getJSON();
						if (js != null) {
							js.put("name", mc.getPname());
							js.put("xtitleList", itemId);
							if (rs[i][3].length() > 0) {
								// The editor shows the resolved value, but the raw expression goes
								// into defList so getSearchCondition re-resolves it on every
								// request.
								String tempValue = DefaultValue.getInstance().replace(param.getObject("lanbeza"), rs[i][3]);
								if(defList==null){
									defList = new ArrayList<String>(6);
								}
								defList.add(itemId);
								defList.add(rs[i][3]);
								js.put("value", tempValue);
							}
							// Keeps any width the builder already set.
							if(!js.has("width"))js.put("width", width);
							// Each editor adds three entries: its label with a colon, its JSON,
							// and a spacer.
							editors.put(rs[i][2] + ":");
							editors.put(js);
							editors.put(" ");
						}
					}
				}
				if (editors.length() > 0) {
					JSONObject retj = new JSONObject();
					retj.put("editors", editors);
					retj.put("libs", sep.getLibString());
					fixed.join("searchEditor", retj);
				}
				// Written only when at least one item had a default; otherwise the existing entry
				// is left as it is.
				if (defList != null) defaultMap.put(objectId, defList.toArray(new String[defList.size()]));
			} catch (Exception e) {
				// Any failure while building is rethrown as Err.
				throw Err.parse(e);
			}
		}
	}

	// 删除search
	public void removeSearchBar(String objectId) {
		defaultMap.remove(objectId);
	}
	/**
	 * Marks a module as having a search bar with no stored defaults.
	 */
	public void register(String objectId) {
		defaultMap.put(objectId, blankArray);
	}
  
	/**
	 * 生成sql where条件实际就是convert字符串转SQl where 吧
	 * 
	 * @param objectId
	 *            模块ID
	 * @param topToolbarCondition
	 *            模块条件
	 * @return sql where 条件
	 * @throws Err
	 */
	public String getSearchCondition(Param param, String objectId,
			String topToolbarCondition) throws Err {

		// Conditions are joined with " and " and use table alias "a".
		StringBuilder prerequisite = new StringBuilder();
		try {
			if ((topToolbarCondition == null)
					|| (topToolbarCondition.length() == 0)) {
				// With two stored pairs, i takes 0 and 2, giving "cond1 and cond2".
				String[] ra = defaultMap.get(objectId);
				if (ra != blankArray) {
					for (int i = 0; i < ra.length; i += 2) {
						Column c = MetaFactory.getColumn(ra[i]);
						String itemValue = DefaultValue.getInstance().replace(param.getObject("lanbeza"), ra[i + 1]);
						if (i > 0)
							prerequisite.append(" and ");
						appendWhere(prerequisite, c, "=", itemValue, "a");
					}
				}
			} else {
				// Expects an object mapping item id to value, skipping keys with unknown columns
				// or empty values.
				JSONObject json = new JSONObject(topToolbarCondition);
			 
					Iterator it = json.keys();
					// Counts the conditions written, so " and " is placed only between them.
					int count = 0;
					while (it.hasNext()) {
						String itemId = it.next().toString();
						Column c = getColumn(itemId);
						String itemValue = json.getString(itemId);
						if (c != null && itemValue.length() > 0) {
							if (count > 0)
								prerequisite.append(" and ");
							appendWhere(prerequisite, c, "=", itemValue, "a");
							count++;
						}
					}

					// When no key produced a condition, the stored defaults apply exactly as they
					// do for empty input.
					if (count == 0) {
						String[] ra = defaultMap.get(objectId);
						if (ra != blankArray) {
							for (int i = 0; i < ra.length; i += 2) {
								Column c = MetaFactory.getColumn(ra[i]);
								String itemValue = DefaultValue.getInstance().replace(param.getObject("lanbeza"), ra[i + 1]);
								if (i > 0)
									prerequisite.append(" and ");
								appendWhere(prerequisite, c, "=", itemValue, "a");
							}
						}

					}
			}
		} catch (Exception e) {
			throw Err.parse(e);
		}
		return prerequisite.toString();
	}
	/**
	 * Used by the submitted-condition branch, while the default branches call MetaFactory
	 * directly.
	 */
	public Column getColumn(String field) {
		return MetaFactory.getColumn(field);
	}

	public void appendWhere(StringBuilder sql, Column c, String comparison,
			String value, String tableAlias) {
		CoreUtils.appendWhere(sql, c, comparison, value, tableAlias);
	}
}
