/*
 * Builds a table's row-level permission filter as fixed SQL fragments plus an optional join
 * clause, packed into an AuthObject whose parseCondition later puts user, department or
 * organisation values between the fragments. The auth type picks the special-set column that marks
 * a row's owner, and type 6 also joins a per-table _AUTH grant table matched on every primary key.
 */
package com.drariria.ui.core.list;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;

public class AuthCondition {

	/**
	 * 产生权限部分的sql，返回的sql中不是拼成完整的，框架还需要拼成一个可执行的sql
	 */
	public static AuthObject getCondition(MetaTable mt, String authType, String prefix) {
		String auth = "";
		// A value with a colon, such as "x:read", keeps the text after it ("read") as the grant
		// kind and is always handled as type 6.
		if (authType.indexOf(":") != -1) {
			auth = authType.split(":")[1];
			authType = "6";
		}
		// Only types 2 to 7 produce an object; anything else returns null, so callers must handle
		// null.
		if (authType.equals("") || "234567".indexOf(authType) == -1) {
			return null;
		} else {
			StringBuilder sql = new StringBuilder(50);
			StringBuilder tabName = new StringBuilder(50);
			SpecialSet[] ownerKinds = null;
			// Types 2, 4 and 5 look for a department owner column, 7 for an organisation column,
			// and 3 and 6 for a user column.
			if ("245".indexOf(authType) != -1) {
				ownerKinds = new SpecialSet[] { SpecialSet.SelectDeptID,
						SpecialSet.CreatorDeptID };
			} else if ("7".indexOf(authType) != -1) {
				ownerKinds = new SpecialSet[] { SpecialSet.SelectOrgID,
						SpecialSet.CreatorOrgID };
			} else {
				ownerKinds = new SpecialSet[] { SpecialSet.SelectUserID,
						SpecialSet.OperatorUserID, SpecialSet.CreatorUserID };
			}
			String colPname = null;
			boolean found = false;
			// Takes the first column in table order whose special set is any wanted kind; the
			// order of kinds in the array does not rank columns.
			for (Column col : mt.getColumns()) {
				for (int i = 0; i < ownerKinds.length; i++) {
					if (col.getSpecialSet() == ownerKinds[i]) {
						colPname = col.getPname();
						found = true;
						break;
					}
				}
				if (found) {
					// 提高效率，退出，结束语句
					break;
				}
			}

			String[] seg;
			if (authType.equals("6")) {
				StringBuilder pmk2 = new StringBuilder(30);
				// Each key adds " and a.K =prefix.K", dates comparing through the $date_str
				// placeholder with style 111; substring(4) later drops the leading " and".
				for (MetaColumn pmk : mt.getPrimaryKeys()) {
					if (pmk.getDataType() == DataType.DATE) {
						pmk2.append(" and $date_str(a.").append(pmk.getPname())
								.append(",111)=$date_str(").append(prefix)
								.append(".").append(pmk.getPname())
								.append(",111) ");
					} else {
						pmk2.append(" and a.").append(pmk.getPname())
								.append(" =").append(prefix).append(".")
								.append(pmk.getPname()).append(" ");
					}
				}
				tabName.append(",").append(mt.getName()).append("_AUTH ")
						.append(prefix).append(" ");
				auth = auth.trim();
				// Without an owner column there are four fragments, with one there are five, and
				// AuthObject tells them apart by this count. Grant rows with user id '-9' match
				// one department, '-99' a list of departments.
				if (colPname == null) {
					seg = new String[] {
							prefix + ".auth_type='" + auth + "' and ((" + pmk2.substring(4) + " and (" + prefix + ".user_id = ",
							"  or (" + prefix + ".user_id = '-9' and " + prefix + ".dept_id =", 
							") or  (" + prefix + ".user_id = '-99' and " + prefix + ".dept_id in (",
							"))))) " };
				} else {
					seg = new String[] {
							prefix + ".auth_type='" + auth + "' and ((a."
									+ colPname + "=",
							") or (" + pmk2.substring(4) + " and (" + prefix
									+ ".user_id = ",
							"  or (" + prefix + ".user_id = '-9' and "
									+ prefix + ".dept_id =",
							") or  (" + prefix
									+ ".user_id = '-99' and " + prefix
									+ ".dept_id in (",
							"))))) " };
				}
			} else {
				if (authType.equals("2") || authType.equals("3") || authType.equals("7")) {
					// Types 2, 3 and 7 compare with one value; other types get an IN list that
					// parseCondition fills in.
					sql.append("a.").append(colPname).append(" = ");
				} else {
					sql.append("a.").append(colPname).append(" in ");
				}
				seg = new String[] { sql.toString() };
			}
			// Only type 6 fills the join clause; other types leave it empty.
			AuthObject ao = new AuthObject(Integer.parseInt(authType), seg, tabName.toString());
			return ao;
		}
	}

}
