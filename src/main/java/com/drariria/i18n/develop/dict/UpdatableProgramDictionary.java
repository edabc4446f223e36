/*
 * Lists the translatable texts of one workbench object and joins them to translations stored under
 * that object's id. getKeys gathers the texts: the object's name, plus texts chosen by object
 * type, such as button names, input and list titles, query items or cells, and chart titles, each
 * read from its own configuration table. getTranslatable tags each text with the object id and
 * name. load turns the distinct texts into rows holding the saved translation or an empty string.
 * The object type written by the inherited create and update is fixed at "7".
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ProgramNode;
import com.drariria.workbench.WidgetNode;
import com.drariria.workbench.program.ProgramType;
import com.drariria.workbench.widget.WidgetType;
import com.tallelio.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class UpdatableProgramDictionary extends
		UpdatableSubTableDictionary {

	public UpdatableProgramDictionary(String locale, String name) {
		super(locale, name);
		// Takes the text after the first colon, or the whole name when there is none: "prog:123"
		// gives "123".
		objectId = name.substring(name.indexOf(":") + 1);
		objectType = "7";
	}

	public boolean exists(Param param) {
		return true;
	}

	public void load(Param param) {
		if (loaded)
			return;

		referenceTable = null;
		try {
			Connection con = param.getConnection("plat");
			// Unlike the menu dictionary, rows are selected by object id, whatever their object
			// type.
			String[][] transTable = con
					.get("select index_key,"
							+ locale
							+ ",object_id from $[plat].i18n_index where object_id=?",
							new String[] { objectId });
			loaded = true;
			HashMap<String, String> transMap = new HashMap<String, String>();
			for (int i = 0; i < transTable.length; i++) {
				transMap.put(transTable[i][0], transTable[i][1]);
			}
			HashSet<String> transSet = new HashSet<String>();
			ArrayList<String[]> arrList = new ArrayList<String[]>();
			String[][] transObjs = getTranslatable(param);
			for (int i = 0; i < transObjs.length; i++) {
				// Only the first occurrence of a text becomes a row; getKeys can list a text
				// twice, as it does with a program's name.
				if (!transSet.contains(transObjs[i][1])) {
					transSet.add(transObjs[i][1]);
					// Row layout: text as key, translation or empty string, object id, object
					// name.
					String[] arr = new String[4];
					arr[0] = transObjs[i][1];

					arr[2] = transObjs[i][0];
					if (transMap.containsKey(transObjs[i][1])) {
						arr[1] = transMap.get(transObjs[i][1]);
					} else {
						arr[1] = "";
					}
					arr[3] = transObjs[i][2];
					arrList.add(arr);
				}
			}
			// The preallocated three-column rows are replaced, because toArray copies the list's
			// four-element rows into an array of exactly its length.
			referenceTable = new String[arrList.size()][3];
			arrList.toArray(referenceTable);
		} catch (Exception e) {
			// referenceTable stays null, because it is only assigned after every row is built.
			loaded = false;
			e.printStackTrace();
			Log.error("国际化字典载入错误。");
		}
	}

	public String[][] getTranslatable(Param param) {
		ObjectNode node = ObjectManager.getObject(objectId);
		String[] keys = getKeys(node);
		String[][] arr = new String[keys.length][3];
		for (int i = 0; i < keys.length; i++) {
			arr[i][0] = objectId;
			arr[i][1] = keys[i];
			arr[i][2] = node.getName();
		}
		return arr;
	}

	public String[] getKeys(ObjectNode node) {
		ArrayList<String> names = new ArrayList<String>();
		// The object's name is always the first text.
		names.add(node.getName());
		String[] noKeys = new String[] {};
		names.addAll(Arrays.asList(noKeys));
		Connection conPlat = null;
		// Any exception ends collection early and is swallowed, so the texts gathered so far are
		// still returned.
		try {
			int objType = node.getType();
			// This connection comes from ObjectManager, not from the request, and is closed in
			// finally.
			conPlat = ObjectManager.getConnection("plat");
			if (objType == 7) {
				ProgramNode programNode = (ProgramNode) node;
				names.add(programNode.getName());
				ProgramType t = programNode.getProgramType();
				String id = node.getId();
				// 按钮
				consume(names, conPlat, "$[plat].ctrl_button", "button_name",
						"module_id", id);
				// 录入窗口
				if (t == ProgramType.INPUT || t == ProgramType.BATCHUPDATE
						|| t == ProgramType.LISTINPUT
						|| t == ProgramType.LINKINPUT
						|| t == ProgramType.CROSSINPUT) {
					// Input titles are read only for the five program types above; linked inputs
					// also read sub-input titles.
					consume(names, conPlat, "$[plat].ctrl_input", "title",
							"object_id", id);
				}
				if (t == ProgramType.LINKINPUT) {
					consume(names, conPlat, "$[plat].CTRL_SUBINPUT", "title",
							"object_id", id);
				}
				// 列表
				if (t == ProgramType.LIST || t == ProgramType.LISTINPUT) {
					consume(names, conPlat, "$[plat].ctrl_lst", "list_title",
							"module_id", id);
				}
				// 列表查询
				if (t == ProgramType.LISTQUERY) {
					consume(names, conPlat, "$[plat].ctrl_query", "item",
							"object_id", id);
				}
				// 普通查询
				if (t == ProgramType.SIMPLEQUERY) {
					// Only the first query_id row is used, and every cell of that query is added.
					String[] r = conPlat.getRow(
							"select query_id from $[plat].prg_base where object_id=? ",
							new String[] { id });
					if (r.length > 0) {
						QueryExtend QE = QueryExtendFactory.getInstance()
								.getQueryExtend(conPlat, r[0]);
						Query query = QE.getQuery();
						for (String s : query.getCells()) {
							names.add(s);
						}
					}
				}
			} else if (objType == 8) {
				WidgetNode widgetNode = (WidgetNode) node;
				WidgetType t = widgetNode.getWidgetType();
				String id = node.getId();
				names.add(widgetNode.getName());
				// 列表
				if (t == WidgetType.List) {
					consume(names, conPlat, "$[plat].ctrl_lst", "list_title",
							"module_id", id);
				}
			} else if (objType == 9) {
				// 图表
				String id = node.getId();
				// Reads the chart series' axis and legend titles, then the chart's title and x
				// title, keeping only non-empty ones.
				consume(names, conPlat, "$[plat].crtl_chartseries",
						"y_axis_title", "chart_id", id);
				consume(names, conPlat, "$[plat].crtl_chartseries",
						"Y_LEGEND_TITLE", "chart_id", id);
				String[] chartTitles = conPlat
						.getRow("select TITLE,X_TITLE from $[plat].crtl_chart where chart_id=?",
								new String[] { id });
				if (!chartTitles[0].equals("")) {
					names.add(chartTitles[0]);
				}
				if (!chartTitles[1].equals("")) {
					names.add(chartTitles[1]);
				}
			}
		} catch (Exception e) {
		} finally {
			if (conPlat != null) {
				conPlat.close();
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Table and column names are spliced into the SQL text and only pkValue is bound. A null or
	 * empty result adds nothing, empty values are skipped, and duplicates are kept.
	 */
	private void consume(ArrayList<String> names, Connection con,
			String tableName, String colName, String pkName, String pkValue) {
		String[][] rs = con.get("select " + colName + " from " + tableName
				+ " where " + pkName + "=?", new String[] { pkValue });
		if (rs != null && rs.length > 0) {
			for (int i = 0; i < rs.length; i++) {
				if (!rs[i][0].equals("")) {
					names.add(rs[i][0]);
				}
			}
		}
	}
}
