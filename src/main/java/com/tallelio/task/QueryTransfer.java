/*
 * Copies data from a remote query into a local table as a scheduled task. A local query, filled
 * from task parameters, yields one row whose columns become the parameters of the remote query.
 * The remote rows are then inserted through the "user" connection in one exec call.
 */
package com.tallelio.task;

import com.drariria.Connection;
import com.tallelio.query.ParamNode;
import com.tallelio.query.Query;
import com.tallelio.query.QueryFactory;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryTransfer extends TaskSchedule {
	@Override
	public void run() {
		Connection kingle = getConnection("kingle");

		Query query = QueryFactory.getInstance().getQuery(kingle, getParam("本地校验查询"));
		ParamNode[] params = query.getParamNode();
		Map map = new Hashtable();
		for (int i = 0; i < params.length; i++) {
			map.put(params[i].getParamName(), getParam(params[i].getParamName()));
		}

		// Only the first row is used, and its values are keyed by column name for the remote
		// query.
		String[] data = query.getData(kingle, map)[0];
		String[] cells = query.getCells();
		map.clear();
		for (int i = 0; i < data.length; i++) {
			map.put(cells[i], data[i]);
		}

		query = QueryFactory.getInstance().getQuery(kingle, getParam("远程查询"));
		String[][] remoteData = query.getData(kingle, map);
		if (remoteData.length == 0) {
			log(Level.INFO, "数据无需更新");
			return;
		}
		cells = query.getCells();
		StringBuffer sb = new StringBuffer();
		// Builds one ? per remote column, so three columns give "?,?,?"; the insert has no column
		// list, so values bind to the table's columns by position.
		for (int i = 0; i < cells.length; i++) {
			if (i != 0)
				sb.append(',');
			sb.append('?');
		}

		Connection userCon = getConnection("user");
		try {
			userCon.exec("insert into " + getParam("本地表名") + " values (" + sb + ")", remoteData);
			log(Level.INFO, "成功迁移数据" + remoteData.length + "条");
		} catch (Throwable e) {
			log(Level.WARNING, "更新数据发生错误:" + e);
			Logger.global.log(Level.WARNING, "更新数据发生错误:", e);
		}

	}
}
