/*
 * Turns raw query results (rows of string cells) into values ready for display, column by column,
 * and builds the SQL and JSON pieces a list page needs. parseTable hands each column definition to
 * parseColumn. parseColumn swaps cells for parser output according to the column's special set,
 * and wraps combined columns as text/value JSON. For BLOB columns it replaces each cell with an id
 * that FileExtend gets from a query built per row from the primary key. The remaining helpers
 * rewrite an SQL order-by clause, count the rows of a query, serialize a parsed table, and list
 * the groups for a chosen group column.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.parser.CalendarParser;
import com.drariria.ui.core.parser.DeptParser;
import com.drariria.ui.core.parser.DictParser;
import com.drariria.ui.core.parser.IntegrateParser;
import com.drariria.ui.core.parser.OrgParser;
import com.drariria.ui.core.parser.UserParser;
import com.drariria.ui.core.utils.BoxSelectFactory;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.ICombineValueColumn;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.drariria.workbench.widget.WidgetType;
import com.evdedex.upload.FileExtend;

import java.util.HashSet;
import java.util.Iterator;

public class DataParser {
	/**
	 * Returns the table to use afterwards, because some parsers hand back a table instead of
	 * editing the one passed in. colIndex is the cell to rewrite in every row. offset is added to
	 * the column's target row to find the cell that holds its display text.
	 */
	public static String[][] parseColumn(Connection conPlat, String[][] table,
			ListColumn c, int colIndex, int offset) throws Err {
		Widget widget = null;
		switch (c.getSpecialSet()) {
		case Dict:
			table = DictParser.parseTable(conPlat, table, colIndex, c);
			break;
		case SelectDeptID:
		case CreatorDeptID:
		case SelectOrgID:
			// Id columns stored as VARCHAR keep their raw cells; only ids of other types go
			// through DeptParser.
			if( c.getDataType() != DataType.VARCHAR )
			    table = DeptParser.parseTable(table, colIndex);
			break;
		case SelectUserID:
		case CreatorUserID:
		case OperatorUserID:
			if( c.getDataType() != DataType.VARCHAR ) 
			    table = UserParser.parseTable(table, colIndex);
			break;
		case IntegrateID:
			table = IntegrateParser.parseTable(conPlat, table, colIndex, c);
			break;
		// CalendarParser gets the special set and data type, so each granularity, from a year
		// alone to year-month-day-hour-minute, can be formatted on its own terms.
		case YYYYMM:
		case YYYYS:
		case YYYY:
		case S:
		case YYYYMMDD:
		case YYYYMMDDHHMM:
			table = CalendarParser.parseTable(table, colIndex, c
					.getSpecialSet(), c.getDataType());
			break;
		case YYYYMMDDHHMMSS:
			table = CalendarParser.parseTable(table, colIndex, c
					.getSpecialSet(), c.getDataType());
			break;
		case CreatorOrgID:
			if( c.getDataType() != DataType.VARCHAR ) 
			    table = OrgParser.parseTable(table, colIndex);
			break;
		default:
			// Combined columns with a sign table other than "-1" pair each raw value with a text.
			// With offset 1 and target row 4, p is 5, so the text comes from table[m][5].
			if (c.isCombine() && !c.getSignTab().equals("-1")) {
				int p = c.getTargetRow() + offset;
				for (int m = 0; m < table.length; m++) {

					String widgetId = c.getWidgetId().trim();
					if (!widgetId.equals("")) {
						widget = WidgetFactory.getWidget(conPlat, widgetId);
						// A BoxSelect cell holds comma-separated keys, and each key is swapped for
						// its box text. A cell "1,3" becomes the texts for 1 and 3 joined by a
						// comma, stored with "1,3" as the value.
						if (widget.getWidgetType() == WidgetType.BoxSelect) {
							BoxSelectFactory BSF = BoxSelectFactory
									.getInstance();

							String[] arr = table[m][colIndex].split(",");
							String text = "";
							for (int mm = 0; mm < arr.length; mm++) {

								if (mm != 0)
									text += ",";
								text += BSF.getBoxText(widgetId, arr[mm]);
							}
							table[m][colIndex] = CoreUtils.createTextValueJSON(
									text, table[m][colIndex]);
							continue;
						} else if (widget.getWidgetType() == WidgetType.CheckboxGroup) {
							table[m][colIndex] = CoreUtils.createTextValueJSON(
									table[m][p], table[m][colIndex]);
						} else {
							table[m][colIndex] = CoreUtils.createTextValueJSON(
									table[m][p], table[m][colIndex]);
						}
					} else {
						// Without a widget id, the text comes from the paired cell p.
						table[m][colIndex] = CoreUtils.createTextValueJSON(
								table[m][p], table[m][colIndex]);
					}
				}
			}
		}

		// Runs after the special-set handling, so a BLOB cell ends up as a file id even if an
		// earlier step rewrote it.
		if (c.getDataType() == DataType.BLOB) {
			MetaTable mt = MetaFactory
					.getObject(c.getTable().getId());
			StringBuilder fileSql = new StringBuilder(100);
			fileSql.append("select ");
			CoreUtils.appendSelect(fileSql, c, "a");
			String[] fileCol = new String[3];
			for (Column cf : mt.getColumns()) {
				if (cf.getSpecialSet() == SpecialSet.FileName) {
					fileCol[0] = cf.getPname();
				} else if (cf.getSpecialSet() == SpecialSet.FileType) {
					fileCol[1] = cf.getPname();
				} else if (cf.getSpecialSet() == SpecialSet.FileSize) {
					fileCol[2] = cf.getPname();
				}
			}
			// The name, type and size slots keep this order. A slot with no matching column is
			// selected as '', so the three trailing positions of the query never shift.
			for (int j = 0; j < fileCol.length; j++) {
				if (fileCol[j] != null) {
					fileSql.append(",a.").append(fileCol[j]);
				} else {
					fileSql.append(",''");
				}
			}
			fileSql.append(" from ").append(mt.getName()).append(" a  where ");
			
			String conString = mt.getDblink();
			for (int i = 0; i < table.length; i++) {
				StringBuilder sqlWhere = new StringBuilder(100);
				sqlWhere.append(fileSql);
				// Cell 0 of each row must hold one value per primary key, joined by
				// NavgatorHandler.dataIdSeprator and in the order of mt.getPrimaryKeys(). k walks
				// these parts.
				String[] pmkValues = table[i][0].split(NavgatorHandler.dataIdSeprator);
				int k = 0;
				boolean noCondition = true;
				// noCondition makes " and " go only between conditions, never before the first
				// one.
				for (Column cc : mt.getPrimaryKeys()) {
					if (noCondition)
						noCondition = false;
					else {
						sqlWhere.append(" and ");
					}
					CoreUtils.appendWhere(sqlWhere, cc, "=", pmkValues[k++],
							"a");
				}
				table[i][colIndex] = FileExtend.getId(sqlWhere.toString(),
						conString);
			}
		}
		return table;
	}

	/**
	 * Column i lands in cell i + offset, so the first offset cells of each row stay untouched.
	 * Each call gets the table returned by the call before it.
	 */
	public static String[][] parseTable(Connection conPlat, String[][] table,
			ListColumn[] c, int offset) throws Err {
		for (int i = 0; i < c.length; i++) {
			table = parseColumn(conPlat, table, c[i], i + offset, offset);
		}
		return table;
	}

	/**
	 *  拼排序sql语句
	 * @param orderColumn 排序字段
	 * @param orderType  排序类型,null 默认asc
	 */
	public static String appendOrder(String sql, String orderColumn,
			String orderType) {
		StringBuilder sb = null;

		// Cuts the SQL at the first "order by", found without regard to case, so the new order
		// replaces the old one. For "select * from t ORDER BY a" with "b" and "desc" the result is
		// "select * from t  order by b desc ".
		int pos = sql.toLowerCase().indexOf("order by");
		if (pos == -1) {
			sb = new StringBuilder(sql);
		} else {
			sb = new StringBuilder(sql.substring(0, pos));
		}
		sb.append(" order by ").append(orderColumn).append(" ");
		if (orderType != null) {
			sb.append(orderType).append(" ");
		}
		return sb.toString();
	}

	/**
	 *  拼排序sql语句
	 *@param orderColumn 排序字段
	 */
	public static String concateOrder(String sql, String orderColumn,
			String orderType) {
		StringBuilder sb = null;
		// Keeps any existing order and adds the column as a later sort key. For "select * from t
		// order by a" with "b" and null the result is "select * from t order by a ,b ".
		int pos = sql.toLowerCase().indexOf("order by");
		sb = new StringBuilder(sql);
		if (pos == -1) {
			sb.append(" order by ");
		} else {
			sb.append(" ,");
		}
		sb.append(orderColumn).append(" ");
		if (orderType != null) {
			sb.append(orderType).append(" ");
		}
		return sb.toString();
	}

	/**
	 * Takes the text from the first " from " up to "order by", or to the end, and wraps it as
	 * select count(1) from (select 1 as b ...) derivedtbl. param is passed along with the query,
	 * and the first cell is parsed as an int. The SQL must contain " from " with spaces around it.
	 */
	public static int getTotalCount(Connection con, String sql, String[] param) {
		String sql_count = sql.toLowerCase();
		String sqlCondion = "";
		if (sql_count.indexOf("order by") != -1) {
			sqlCondion = sql.substring(sql_count.indexOf(" from "), sql_count
					.indexOf("order by"));
		} else {
			sqlCondion = sql.substring(sql_count.indexOf(" from "));
		}
		return Integer
				.parseInt(con.get("select count(1) as a from (select 1 as b "
						+ sqlCondion + ") derivedtbl", param)[0][0]);
	}

	/**
	 * stringCol tells table2Json which cells to quote as strings. The leading cells (one for a
	 * flat list, three for a tree) are always strings. Combined columns are not, since parseColumn
	 * may already have made their cells JSON. With two columns, the second combined, the flags are
	 * true, true, false. An empty table serializes as "[]".
	 */
	public static JSONPart getJSONPart(String[][] table,
			ICombineValueColumn[] cols, int totalCount, String id,
			boolean isPure, boolean isTree) {
		boolean[] stringCol;
		String buf = "[]";
		if (table.length > 0) {
			if (isTree) {
				stringCol = new boolean[cols.length + 3];
				stringCol[0] = true;
				stringCol[1] = true;
				stringCol[2] = true;
				for (int i = 0; i < cols.length; i++) {
					stringCol[i + 3] = !cols[i].isCombine();
				}
				buf = CoreUtils.table2Json(table, stringCol).toString();
			} else {
				stringCol = new boolean[cols.length + 1];
				stringCol[0] = true;
				for (int i = 0; i < cols.length; i++) {
					stringCol[i + 1] = !cols[i].isCombine();
				}
				buf = CoreUtils.table2Json(table, stringCol).toString();
			}
		}
		StringBuilder sb = new StringBuilder(buf.length() + 50);
		// A pure result is the bare array. Otherwise it is "data" and "totalRecords" members
		// without braces, for a caller to put inside an object.
		if (isPure) {
			sb.append(buf);
		} else {
			sb.append("\"data\":").append(buf);
			buf = null;
			sb.append(",").append("\"totalRecords\":").append(totalCount);
		}
		return new JSONPart(sb.toString());
	}

	/**
	 * k is the group column's index in cols, and it is used directly as the cell index in data
	 * rows, with no offset.
	 */
	public static JSONArray getGroupJSON(Param param, String[][] data,
			MetaTable mt, ListColumn[] cols, String groupColumn) {
		JSONArray jarr = new JSONArray();
		ListColumn groupCol = null;
		int k = 0;
		for (int i = 0; i < cols.length; i++) {
			ListColumn c = cols[i];
			if (c.getPname().equals(groupColumn)) {
				groupCol = c;
				k = i;
				break;
			}
		}
		if (groupCol != null) {
            // A group column that may be null gets a leading item with an empty state, so rows
            // without a group can still be chosen.
            if( !groupCol.isNotNull() ) {
 		          try {
 	                   JSONObject items = new JSONObject();
 	                   items.put("title", "未设定");
                 	   items.put("state", "");
 		               jarr.put(items);
 		               
 	                } catch (JSONException e) {
	                   e.printStackTrace();
	                }
            }
			if (groupCol != null) {
				// A combined column that is not a dictionary takes its groups from the linked
				// table. The query reads that table's primary keys plus its signed column,
				// filtered by the navigator condition for mt and ordered by the keys ascending.
				if (groupCol.isCombine()
						&& groupCol.getSpecialSet() != SpecialSet.Dict) {
					String tabId = groupCol.getSignTab();
					MetaTable linkMt = MetaFactory.getObject(tabId);
					String dbLink = linkMt.getDblink();
					Connection conApp = param.getConnection(dbLink);

					StringBuilder pname = new StringBuilder(50);
					StringBuilder orderBy = new StringBuilder(50);
					MetaColumn[] pmks = linkMt.getPrimaryKeys();
					for (int m = 0; m < pmks.length; m++) {
						CoreUtils.appendSelect(pname, pmks[m]);
						pname.append(",");
						CoreUtils.appendSelect(orderBy, pmks[m]);
						if (m != pmks.length - 1)
							orderBy.append(",");
					}
					CoreUtils.appendSelect(pname, linkMt.getSignedColumn());
					StringBuilder sql = new StringBuilder(pname.length() + 100);
					sql.append("select  ").append(pname).append(" from ").append(
							linkMt.getName()).append(" a ");
					CoreUtils.appendWhereClause(sql, NavgatorHandler
							.generateCondition(param, mt, null), sql
							.indexOf("where") != -1);
					sql.append(" order by ").append(orderBy).append(" ")
							.append("ASC");
					String[][] groups = conApp.get(sql.toString(), new String[0]);
					try {
						// In each row, every cell but the last is a key value, and these are
						// joined with "::" as the state; the last cell is the title. The row
						// ["7","3","Sales"] gives state "7::3" and title "Sales".
						for (int i = 0; i < groups.length; i++) {
							StringBuffer sbf = new StringBuffer(20);
							JSONObject items = new JSONObject();
							int j;
							for (j = 0; j < groups[i].length - 1; j++) {
								if (j > 0) {
									sbf.append("::");
								}
								sbf.append(groups[i][j]);
							}

							items.put("title", groups[i][j]);
							items.put("state", sbf.toString());
							jarr.put(items);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return jarr;
				} else if (groupCol.getSpecialSet() == SpecialSet.Dict) {
					// Dictionary groups come from the options of the column's option_id
					// dictionary, read through the "plat" connection: r[0] is the state and r[1]
					// the title.
					AttributeDict att = (AttributeDict) groupCol
							.getAttribute("option_id");
					Connection conPlat = param.getConnection("plat");
					for (String[] r:att.getDict(conPlat).getOptionsArray()){
						try {
							JSONObject dictObj = new JSONObject();
							dictObj.put("state", r[0]);
							dictObj.put("title", r[1]);
							jarr.put(dictObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return jarr;
				}else{
					// Otherwise the groups are the distinct raw values of the column in data.
					// HashSet drops duplicates and gives no defined order, and each value serves
					// as both state and title.
					HashSet<String> groupSet = new HashSet<String>();
					for (int i = 0; i < data.length; i++) {
						groupSet.add(data[i][k]);
					}
					Iterator<String> iterator = groupSet.iterator();

					while (iterator.hasNext()) {
						try {
							String key = iterator.next();
							JSONObject obj = new JSONObject();
							obj.put("state", key);
							obj.put("title", key);
							jarr.put(obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
    				return jarr;
				}

			}
		} else {
			// Thrown when no column in cols has groupColumn as its pname.
			throw new Err(Err.DEFINED_ERROR, "页面选择分组列没有在数据列中", "<ol><li>请增加数据列中该分组字段</li></ol>");
		}
		return jarr;
	}
}
