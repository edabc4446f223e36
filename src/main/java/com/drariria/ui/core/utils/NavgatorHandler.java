/*
 * Turns data handed over from another program into prefilled fields or SQL conditions. exportItem
 * holds comma-separated source column names and exportData holds "::"-separated values;
 * getExportMap pairs them by position. Foreign-key constraints between the target table and
 * exportTab decide which target column receives each value. addExportParam writes values into a
 * JSON result, and the generate methods build where-clauses. dealListDefaultShow reports whether
 * the target table links to exportTab at all.
 */
package com.drariria.ui.core.utils;

import com.drariria.Connection;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.input.InputColumn;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.program.ProgramFactory;

import java.util.HashMap;

public class NavgatorHandler {
	/**
	 * Public and not final; split treats them as regular expressions, and neither value has
	 * special regex meaning.
	 */
	public static String exportItemSeprator = ",";// 导出时用的项目之间的分隔符
	public static String exportDataSeprator = "::";// 导出数据各值之间的分隔符
	public static String dataIdSeprator = "::";

	/**
	 * 增加导出的传入参数
	 * 
	 * @param param
	 * @param result
	 * @param tableId 目标表ID
	 * @param columns 当前参数中的列的元数据
	 * @throws JSONException
	 */
	public static void addExportParam(Param param, JSONObject result,
			String tableId, InputColumn[] columns) throws JSONException {
		String importItem = param.getString("exportItem");
		String importData = param.getString("exportData");
		String importTab = param.getString("exportTab");

		// Any missing export parameter turns the whole call into a no-op.
		if (importItem == null || importTab == null || importData == null)
			return;

		MetaTable mt = MetaFactory.getObject(tableId);
		MetaTable imt = MetaFactory.getObject(importTab);

		HashMap<String, String> hm = getExportMap(importItem, importData);

		// With ids 3 and 7 whose link widget is "-2", this builds ",3,7,"; the surrounding commas
		// stop indexOf(",3,") from matching 13 or 31.
		StringBuilder colIndexBuilder = new StringBuilder(",");
		for (InputColumn c : columns) {
			if (c.getLinkWidget().equals("-2")) {
				colIndexBuilder.append(c.getId()).append(",");
			}
		}
		String colIndex = colIndexBuilder.toString();

		// 关联表的标识字段，用于查询显示标题
		Column sign = imt.getSignedColumn();

		// 含有导入信息的字段的个数
		int colCount = 0;
		// 最后一个含有导入信息的字段
		int colId = 0;

		Column cl = null;
		// For each constraint from a qualifying column to the export table whose linked column has
		// a value in the map, the match is counted. For new, listinput and crossinput pages, the
		// raw value is also put under the target column's name.
		for (Constraint cst : mt.getConstraints()) {
			if (cst.getLinkTable().equals(importTab)
					&& colIndex.indexOf("," + cst.getColumnId() + ",") != -1) {
				cl = imt.getColumn(cst.getLinkColumn());
				if (cl != null && hm.containsKey(cl.getPname())) {
					colCount++;
					colId = cst.getColumnId();
					if (param.getStr("pageType").equals("new")
							|| param.getStr("pageType").equals("listinput")
							|| param.getStr("pageType").equals("crossinput")) {
						result.put(mt.getColumn(colId).getPname(),
								hm.get(cl.getPname()));
					}
				}
			}
		}

		// The title lookup runs only when exactly one column matched; two or more matches keep the
		// raw values.
		if (sign == null || colCount != 1)
			return;

		// 找到对应的字段对象
		InputColumn ic = null;
		for (InputColumn c : columns)
			if (c.getId() == colId) {
				ic = c;
				break;
			}

		// Only combine or read-only fields get a display title instead of the bare value.
		if (ic == null || !(ic.isCombine() || ic.isReadonlyFlag()))
			return;

		String pName = mt.getColumn(colId).getPname();

		// The value is absent when pageType was not one of the prefill page types.
		if (!result.has(pName))
			return;

		String pValue = result.get(pName).toString();

		// Selects the export table's sign column for the row whose linked column equals the passed
		// value.
		StringBuilder sql = new StringBuilder("select ");
		CoreUtils.appendSelect(sql, sign);

		sql.append(" from ").append(imt.getName()).append(" where ");

		CoreUtils.appendWhere(sql, cl, pValue);

		String[] title = param.getConnection(imt.getDblink()).getRow(
				sql.toString());

		// When no row is found, the raw value stays in place; otherwise it becomes a text/value
		// pair built from the title and the value.
		if (title != null && title.length > 0)
			result.put(pName, new JSONValue(CoreUtils.createTextValueJSON(
					title[0], pValue)));
	}

	/**
	 * 创建从其它程序导入数据时的条件语句（针对入口为导航栏）
	 * 
	 * @param param
	 * @param mt 目标表
	 * @param tableAlias 表的别名
	 * @return
	 */
	public static String generateCondition(Param param, MetaTable mt,
			String tableAlias) {
		String exportItem = param.getString("exportItem");
		String exportData = param.getStr("exportData");
		String exportTab = param.getString("exportTab");
		return generateCondition(exportTab, exportItem, exportData, mt,
				tableAlias);
	}

	/**
	 * 创建从其它程序导入数据时的条件语句（针对入口为导航栏）
	 * 
	 * @param exportTab 源表
	 * @param exportItem
	 * @param exportData
	 * @param mt 目标表
	 * @param tableAlias 表的别名
	 * @return
	 */
	public static String generateCondition(String exportTab, String exportItem,
			String exportData, MetaTable mt, String tableAlias) {
		StringBuilder condition = new StringBuilder();

		// Missing input gives an empty string, which callers can test by length.
		if (exportItem == null || exportData == null || exportTab == null
				|| exportTab.length() <= 0)
			return condition.toString();

		MetaTable et = MetaFactory.getObject(exportTab);

		if (et == null)
			return condition.toString();

		HashMap<String, String> expMap = getExportMap(exportItem, exportData);
		String imptab = et.getId();

		MetaColumn col = null;
		// Conditions are joined with " and ". For example, items "DEPT,TYPE" with data "::5" split
		// to "" and "5", giving an is-null test for DEPT's target column and an equality test for
		// TYPE's.
		for (Constraint c : mt.getForeignKeyAndReference()) {
			if (imptab.equals(c.getLinkTable())) {
				col = et.getColumn(c.getLinkColumn());
				if (col != null && expMap.containsKey(col.getPname())) {
					if (condition.length() > 0)
						condition.append(" and ");
					// An empty value means "match null", not "match empty string".
					if (expMap.get(col.getPname()).equals("")) {
						CoreUtils.appendWhere(condition,
								mt.getColumn(c.getColumnId()), "is", "null",
								tableAlias);
					} else {
						CoreUtils.appendWhere(condition,
								mt.getColumn(c.getColumnId()), "=",
								expMap.get(col.getPname()), tableAlias);
					}
				}
			}
		}
		return condition.toString();
	}

	/**
	 * 根据导出项和导出数据，将导出项和导出数据存储在map中
	 * 
	 * @param exportItem
	 * @param exportData
	 * @return
	 */
	public static HashMap<String, String> getExportMap(String exportItem,
			String exportData) {
		String[] item = exportItem.split(exportItemSeprator); // 源表字段列表
		String[] data = exportData.split(exportDataSeprator);// 源表字段值列表
		// Pairs stop at the shorter list: "A,B,C" with "1::2" gives {A=1, B=2}. Because
		// String.split drops trailing empty strings, "1::" yields only one value.
		int len = (item.length > data.length ? data.length : item.length);
		HashMap<String, String> hm = new HashMap<String, String>(item.length);
		for (int i = 0; i < len; ++i) {
			hm.put(item[i], data[i]);
		}
		return hm;
	}

	/**
	 * 创建从其它程序导入数据时的条件语句
	 * 
	 * @param param
	 * @param mt 目标表
	 * @param programObjectId 程序ID
	 * @param tableAlias 表的别名
	 * @return
	 */
	public static String generateProgramCondition(Param param, MetaTable mt,
			String programObjectId, String tableAlias) {
		String result = "";
		String exportItem = param.getString("exportItem");
		String exportData = param.getStr("exportData");

		// With the TIME marker, item names come from the program's configured import items and are
		// matched by column name rather than through constraints; unknown names are skipped.
		if (exportItem != null && exportItem.equals("TIME")) {
			if (exportData == null) {
				return result;
			}
			StringBuilder condition = new StringBuilder(100);

			Connection conPlat = param.getConnection("plat");
			exportItem = ProgramFactory.getInstance()
					.getProgram(conPlat, programObjectId).getImportItem();

			String[] dataArr = exportData.split(exportDataSeprator);
			String[] itemArr = exportItem.split(exportItemSeprator);

			// Extra items or values beyond the shorter array are ignored.
			for (int i = 0; i < itemArr.length && i < dataArr.length; i++) {
				Column col = mt.getColumnByName(itemArr[i]);
				if (col != null) {
					if (condition.length() > 0)
						condition.append(" and ");

					CoreUtils.appendWhere(condition, col, "=", dataArr[i],
							tableAlias);
				}
			}

			result = condition.toString();
		}

		else {
			result = NavgatorHandler.generateCondition(param, mt, tableAlias);
		}

		return result;
	}

	/**
	 * 在导入时，处理List界面的默认数据显示
	 * 
	 * @param param
	 * @param tableId
	 * @return
	 */
	public static boolean dealListDefaultShow(Param param, String tableId) {
		boolean showData = true;
		MetaTable mt = MetaFactory.getObject(tableId);
		String exportTab = param.getString("exportTab");
		try {
			String targetTableId = exportTab;
			// Non-null means the tables are linked; any exception, such as a null table from an
			// unknown tableId, gives false.
			showData = mt.isLinkTo(targetTableId) != null;
		} catch (Exception e) {
			showData = false;
		}
		return showData;
	}
}
