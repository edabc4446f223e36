/*
 * Maps the request verbs for a list page onto List calls, printing any JSON result to the given
 * writer.
 */
package com.drariria.ui.core.list;

import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

public class ListActor extends Actor {

	/**
	 * A DataPartMode of "puredata" prints only the data. If it is empty or contains "model", the
	 * model is added and afterGet runs. If it contains "data", the data is added; otherwise the
	 * audit and dataload actions run authIt. fixPaging always runs before getData.
	 */
	public void get(PrintWriter out, Param param,
			CustomizeObject custmizeObject) throws Err {
		List list = (List) custmizeObject;
		String dataPartMode = param.getStr("DataPartMode");
		if (dataPartMode.equals("puredata"))// 只获取数据
		{
			list.fixPaging(param);
			out.print(list.getData(param).getBuilder());
		} else {
			JSONPart jpart = new JSONPart();
			if (dataPartMode.length() == 0 || dataPartMode.indexOf("model") != -1) {
				jpart.join(list.getModel(param).cleanJS());
				afterGet(out, param, custmizeObject, jpart);
			}
			list.fixPaging(param);
			Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
			String action = lanbeza.getStr("action");
			if (dataPartMode.indexOf("data") != -1) {
				jpart.join(list.getData(param));
			} else if (action.equals("%audit") || action.equals("%dataload")) {
				list.authIt(param);
			}
			out.print(jpart);
		}

	}

	public void delete(PrintWriter out, Param param,
			CustomizeObject custmizeObject) throws Err {
		((List) custmizeObject).delete(param);
	}

	public void put(PrintWriter out, Param param, CustomizeObject custmizeObject)
			throws Err {
		// "%changeGroup" moves pages to another group; any other action is treated as a batch
		// update.
		String action = param.getStr("action");
		if (action.equals("%changeGroup")) {
			((List) custmizeObject).changeGroup(param);
		} else {
			((List) custmizeObject).batchupdate(param);
		}
	}

	public void post(PrintWriter out, Param param,
			CustomizeObject custmizeObject) {
		((List) custmizeObject).saveProfile(param);
	}

}
