/*
 * Builds an OR-joined condition over a table's EffectiveTag columns, with varchar columns compared
 * to 'y' and others to a placeholder. The result is split at each placeholder: two int tag columns
 * p and q give ["a.p=", " or a.q="].
 */
package com.drariria.ui.core.list;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;

public class ValidCondition {


	public static String[] getValidCondition(MetaTable mt) {
		StringBuilder sql = new StringBuilder(30);
		boolean noSpliter = true;
		for (Column col : mt.getColumns()) {
			if (col.getSpecialSet() == SpecialSet.EffectiveTag) {
				if (noSpliter) {
					noSpliter = false;
				} else {
					sql.append(" or ");
				}
				if (col.getDataType() == DataType.VARCHAR) {
					sql.append("a.").append(col.getPname()).append("='y' ");
				} else {
					sql.append("a.").append(col.getPname()).append("=?");
				}
			}
		}
		return sql.toString().split("\\?");
	}
}
