/*
 * Base for every widget parser here: it wraps editor building, converts raw key values in a grid
 * into text/value pairs, and resolves a single key to its display text. Both lookups find the
 * widget's table through its first table id, need it to have a signed column, and locate the
 * column that links it to the caller's table through a foreign key. They then run getWidgetSql,
 * which subclasses may override, on that table's dblink connection.
 */
package com.drariria.ui.widget.parser;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.Constraint;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.parser.Parser;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.widget.Widget;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class WidgetParser implements Parser {

	/**
	 * Creates a fresh JSON object, lets the subclass fill it, and returns it; callers see only
	 * Err.
	 */
	@Override
	public JSONObject parseEditor(Set<String> libs, final Param param,
			final String id, final String name, final Widget widget)
			throws Err {
		JSONObject js = new JSONObject();
		try {
			parseEditor(libs, param, id, name, widget, js);
		} catch (Exception e) {
			// Any exception, including the checked JSONException, is turned into an Err through
			// Err.parse.
			throw Err.parse(e);
		}
		return js;
	}
	
	protected abstract void parseEditor(Set<String> libs, final Param param,
			final String id, final String name, final Widget widget,
			final JSONObject js) throws Err, JSONException;

	@Override
	public String[][] parseTable(final Param param, final String[][] table, final int colIndex,
			final Column c, final Widget widget) throws Err {
		// The cells in the given column are rewritten in place; nothing changes when the widget
		// table has no signed column or no linked column is found.
		MetaTable wtab = MetaFactory.getObject(widget.getTab1Id());
		if (wtab.getSignedColumn() != null) {
			Column cCol = getFKColumn(wtab, c.getObjectId());
			if (cCol != null) {
				Connection conSql = param.getConnection(wtab.getDblink());
				String sql = getWidgetSql(param, cCol, widget, wtab);
				String[][] result = conSql.get(sql);
				// Each result row maps key (index 0) to signed text (index 1); a duplicate key
				// keeps the last row's text.
				Map<String, String> map = new HashMap<String, String>(result.length / 2);
				for (int i = 0; i < result.length; i++) {
					map.put(result[i][0], result[i][1]);
				}
				for (int i = 0; i < table.length; i++) {
					// For example, with the map {"7": "Alpha"}, the cell "7" becomes
					// createTextValueJSON("Alpha", "7"); a key with no match passes null as the
					// text.
					table[i][colIndex] = CoreUtils.createTextValueJSON(map.get(table[i][colIndex]), table[i][colIndex]);
				}
			}	
		}
		// The table argument has been modified in place, and the return value is always null.
		return null;
	}
	
	/**
	 * 增加id/name属性
	 * @throws JSONException 
	 */
	protected void addIdName(final JSONObject js, final String id, final String name) throws JSONException {
		// A null id or null name is simply left out, so the object has only the keys that were
		// given.
		if (id != null) {
			js.put("id", id);
		} 
		if (name != null) {
			js.put("name", name);
		}
	}

	@Override
	public String parseText(final Param param, final Widget widget, final String tableId, final String value)
			throws Err {
		// Stays empty when there is no signed column, no linked column, or no matching row.
		String text = "";
		MetaTable wtab = MetaFactory.getObject(widget.getTab1Id());
		if (wtab.getSignedColumn() != null) {
			Column cCol = getFKColumn(wtab, tableId);
			if (cCol != null) {
				Connection conSql = param.getConnection(wtab.getDblink());
				StringBuilder sb = new StringBuilder(getWidgetSql(param, cCol, widget, wtab));
				// A list widget's SQL ends with its order by, which may not stand before the where
				// clause; one row is read, so the order by is cut off.
				if (sb.indexOf(" order by ") != -1) sb.setLength(sb.indexOf(" order by "));
				// The where clause restricts the select to the row whose linked column equals the
				// given value.
				sb.append(" where ");
				CoreUtils.appendWhere(sb, cCol, value);
				String[] result = conSql.getRow(sb.toString());
				if (result != null) {
					// Index 1 is the signed column because getWidgetSql selects the key column
					// first.
					text = result[1];
				}
			}
		}
		return text;
	}

	/*
	 * 在objectId对应表的外键关系中找到指向控件表的关联列
	 */
	public Column getFKColumn(final MetaTable wtab, final String objectId) {
		MetaColumn cCol = null;
		Constraint cc;
		Constraint[] constarr;
		// A constraint matches when its link table equals this id, that is, the widget's table.
		String mId = wtab.getId();
		MetaTable ctab = MetaFactory.getObject(objectId);
		/* 只判断外键引用这一个关系 */
		constarr = ctab.getForeignKeyAndReference();
		// Only the first matching foreign key is used, and null is returned when none matches.
		for (Constraint constraint : constarr) {
			cc = constraint;
			/* 如果寻找到该表的外键关系 */
			if (cc.getLinkTable().equals(mId)) {
				cCol = wtab.getColumn(cc.getLinkColumn());
				break;
			}
		}
		return cCol;
	}

	public String getWidgetSql(Param param, Column cCol,
			Widget widget, MetaTable mt) {
		StringBuilder sb = new StringBuilder();
		/* 选择关联列和主题项 */
		sb.append("select ");
		// This base select has no order by; subclasses such as the list parser may add one.
		CoreUtils.appendSelect(sb, cCol);
		sb.append(",");
		CoreUtils.appendSelect(sb, mt.getSignedColumn());
		sb.append(" from ").append(mt.getName());
		return sb.toString();
	}

}
