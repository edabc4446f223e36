/*
 * Wraps a task's KingleParameter as a Param map, copying its parameter map and setting userId to
 * "0". A named connection is looked up first in that map and otherwise from the ConnectionManager
 * current at the first such lookup, which is kept in cm. When that fails, the error is printed and
 * null is returned.
 */
package com.drariria.task;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;
import com.evdedex.core.KingleParameter;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;

public class TaskParam extends Param {

	private static final long serialVersionUID = -2476442083528226606L;

	private ConnectionManager cm;
	public TaskParam(KingleParameter kp){
		putAll(kp.getParameterMap());
		put("userId", "0");
	}
	@Override
	public Connection getConnection(String name){
		Connection con = (Connection) super.get(name);
		if(con==null){
			if(cm==null){
				cm=ConnectionManager.currentManager();
			}
			try {
				con = new Connection(cm.getConnection(name));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return con;
	}
}
