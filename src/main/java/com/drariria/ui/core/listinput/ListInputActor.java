/*
 * Answers get, put and post requests for a ListInput object. get chooses its output by
 * "DataPartMode": defaults only, bare list data, or a JSON object holding model and data. put and
 * post call update and save, which AbstractListInput routes to the same batch save-or-update.
 */
package com.drariria.ui.core.listinput;

import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.input.InputActor;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

public class ListInputActor extends InputActor {
	public void get(PrintWriter out, Param param,CustomizeObject custmizeObject)
			throws Err {
		ListInput list = (ListInput) custmizeObject;
		String dataPartMode = param.getStr("DataPartMode");
		if (dataPartMode.equals("defaultValue")) {
			out.print(list.getDefault(param));
		} else if (dataPartMode.equals("puredata")) {
			list.fixPaging(param);
			String ret = list.getData(param).toString();
			// Strips the first and last characters, such as enclosing braces, so {"a":1} is
			// printed as "a":1.
			ret = ret.substring(1, ret.length() - 1);
			out.print(ret);
		} else {
			JSONPart jpart = new JSONPart();
			// An empty mode or one containing "model" adds the model; afterGet sees it before any
			// data is joined.
			if (dataPartMode.length() == 0 || dataPartMode.indexOf("model") != -1) {
				jpart.join(list.getModel(param).cleanJS());
				afterGet(out, param, custmizeObject, jpart);
			}
			list.fixPaging(param);
			// A mode containing "data" adds the rows, so "modeldata" yields both; otherwise the
			// "%audit" and "%dataload" actions run authIt instead.
			if (dataPartMode.indexOf("data") != -1) {
				jpart.join(list.getData(param));
			} else {
				Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
				String action = lanbeza.getStr("action");
				if (action.equals("%audit") || action.equals("%dataload")) {
					list.authIt(param);
				}
			}
			out.print(jpart);
		}
	}

	@Override
	public void put(PrintWriter out, Param param,CustomizeObject custmizeObject) throws Err {
		ListInput li= (ListInput) custmizeObject;
		li.update(param);
	}
	@Override
	public void post(PrintWriter out, Param param,CustomizeObject custmizeObject) throws Err{
		ListInput li= (ListInput) custmizeObject;
		li.save(param);
	}
}
