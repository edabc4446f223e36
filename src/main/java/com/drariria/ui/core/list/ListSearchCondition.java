/*
 * Builds a SQL condition string from indexed request parameters of the form filter[i][field],
 * filter[i][data][value] and filter[i][data][comparison]. Each filter naming a known column of the
 * table is joined with " and ". Rendering is delegated to CoreUtils.appendWhere with table alias
 * "a".
 */
package com.drariria.ui.core.list;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;

import java.util.HashMap;

public class ListSearchCondition {

	/**
	 * Maps comparison codes to SQL operators. An empty code means equality. Codes not in the map
	 * are passed through unchanged.
	 */
	public static HashMap<String, String> hm = new HashMap<>(5);
	static {
		hm.put("lt", "<");
		hm.put("gt", ">");
		hm.put("", "=");
		hm.put("eq", "=");
	}

	/**
	 * 
	 * @param param
	 * @param mt
	 *            要查询的表
	 * 
	 * @return
	 */
	public String getListSearchCondition(Param param, MetaTable mt) {
		int i = 0;
		StringBuilder prerequisite = new StringBuilder();
		String field;
		// Scanning stops at the first index with no field, so a gap in the numbering ends the loop
		// even if later filters exist.
		while ((field = param.getString(new StringBuilder()
				.append("filter[").append(i).append("][field]").toString()
				)) != null) {
			Column c = getColumn(param, mt, field);
			// Fields that do not match a column are skipped, but the index still advances.
			if (c == null) {
				i++;
				continue;
			}
			String value = param.getString(new StringBuilder().append("filter[")
					.append(i).append("][data][value]").toString()
			);
			String comparison = param.getStr(new StringBuilder().append("filter[")
					.append(i).append("][data][comparison]").toString()
			);
			if (hm.containsKey(comparison))
				comparison = hm.get(comparison);
			if (prerequisite.length() > 0)
				prerequisite.append(" and ");
			// VARCHAR equality becomes a case-insensitive contains. A value "ab" with comparison
			// "" becomes " like " with "%AB%", and the column is wrapped as "$upper(...)".
			if (c.getDataType() == DataType.VARCHAR && comparison.equals("=")) {
				value = new StringBuilder().append("%")
						.append(value.toUpperCase()).append("%").toString();
				appendWhere(prerequisite, c, " like ", value, "a", "$upper(",
						")");
			} else {
				appendWhere(prerequisite, c, comparison, value, "a", null, null);
			}
			i++;
		}
		String where = prerequisite.toString();
		return where;
	}

	public Column getColumn(Param param, com.drariria.database.MetaTable mt,
			String field) {
		return mt.getColumnByName(field);
	}

	public void appendWhere(StringBuilder sql, Column c, String Sign,
			String value, String aliasTable, String addvalueTop,
			String addValueBottom) {
		CoreUtils.appendWhere(sql, c, Sign, value, aliasTable, addvalueTop,
				addValueBottom);
	}

}
