/*
 * Holds the fragments made by AuthCondition and joins them with the current user's ids into a
 * WHERE condition, plus a join clause for type 6. Both public methods parse userId as an integer
 * and return an empty string below 2, so those users get no filtering.
 */
package com.drariria.ui.core.list;

import com.torletor.api.core.model.Dept;

import java.util.ArrayList;

public class AuthObject {

	/**
	 * 0 means no restriction; 2 to 7 match the types AuthCondition can create.
	 */
	int authType = 0;
	String segment[];
	String authTable;

	public AuthObject(int authType, String segment[], String authTable) {
		this.authType = authType;
		this.segment = segment;
		this.authTable = authTable;
	}

	public String getAuthTableClause(String userId) {
		if (Integer.parseInt(userId) < 2) {
			return "";
		} else {
			return authTable;
		}
	}

	public String parseCondition(String userId, String deptId, String orgId) {
		if (Integer.parseInt(userId) < 2) {
			return "";
		} else {
			StringBuilder sql = new StringBuilder(100);
			switch (authType) {
			case 0:
				// 没有权限
				break;
			case 2:
			{
				// 本部门
				sql.append(segment[0]).append("'").append(deptId).append("'");
				break;
			}
			case 3:
			{
				// 本人
				sql.append(segment[0]).append("'").append(userId).append("'");
				break;
			}
			case 4:
			{
				// 本部门及下属部门
				sql.append(segment[0]).append("(");
				appendAllChildDeptId(sql, deptId);
				sql.append(")");
				break;
			}
			case 5:
			{
				// 本科室及姐妹科室，无父部门时取本部门
				Dept parent = Dept.getDept(deptId).getParent();
				if (parent != null) {
					deptId = parent.getDeptId();
				}
				sql.append(segment[0]).append("(");
				appendAllChildDeptId(sql, deptId);
				sql.append(")");
				break;
			}
			case 6:
			{
				// 按授权
				if (segment.length == 4) {
					sql.append(segment[0]).append("'").append(userId).append("'");
					sql.append(segment[1]).append("'").append(deptId).append("'");
					sql.append(segment[2]);
					// 部门是一直到树根节点
					Dept d = Dept.getDept(deptId);
					sql.append("'").append(d.getDeptId()).append("'");
					while (!d.isRoot()) {
						sql.append(",");
						d = d.getParent();
						sql.append("'").append(d.getDeptId()).append("'");
					}
					sql.append(segment[3]);
				} else {
					sql.append(segment[0]).append("'").append(userId).append("'");
					sql.append(segment[1]).append("'").append(userId).append("'");
					sql.append(segment[2]).append("'").append(deptId).append("'");
					sql.append(segment[3]);
					// 部门是一直到树根节点
					Dept d = Dept.getDept(deptId);
					sql.append("'").append(d.getDeptId()).append("'");
					while (!d.isRoot()) {
						sql.append(",");
						d = d.getParent();
						sql.append("'").append(d.getDeptId()).append("'");
					}
					sql.append(segment[4]);
				}
				break;
			}
			case 7:
			{
				// 本机构
				sql.append(segment[0]).append("'").append(orgId).append("'");
				break;
			}
			}
			return sql.toString();
		}
	}

	/**
	 * Writes each id from getAllChilds quoted and comma-separated; an empty list leaves the
	 * parentheses empty.
	 */
	private void appendAllChildDeptId(StringBuilder sql, String deptId) {
		ArrayList<Dept> al = new ArrayList<Dept>(30);
		Dept.getDept(deptId).getAllChilds(al);
		boolean noComma = true;
		for (Dept d : al) {
			if (noComma) {
				noComma = false;
			} else {
				sql.append(",");
			}
			sql.append("'").append(d.getDeptId()).append("'");
		}
	}

}
