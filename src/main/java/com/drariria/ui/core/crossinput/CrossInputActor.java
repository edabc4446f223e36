/*
 * Writes an input list's JSON to the response in a shape chosen by the DataPartMode parameter.
 * "puredata" prints the serialized data minus its first and last characters, and any other value
 * prints a JSONPart. Both shapes run fixPaging before getData.
 */
package com.drariria.ui.core.crossinput;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.input.InputActor;
import com.drariria.ui.core.list.List;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

/**
 *@Description 作用：输入界面的与前台交互的Actor
 */
public class CrossInputActor extends InputActor {
	@Override
	public void get(PrintWriter out, Param param, CustomizeObject custmizeObject)
			throws Err {
		List inputList = (List) custmizeObject;
		String dataPartMode = param.getStr("DataPartMode");
		
		if (dataPartMode.equals("puredata")) {
			// 加入修复page信息的操作
			inputList.fixPaging(param);
			String dataJson = inputList.getData(param).toString();
			// 只获取其中的纯数据
			dataJson = dataJson.substring(1, dataJson.length() - 1);
			out.print(dataJson);
		 } else {
			JSONPart jpart = new JSONPart();
			// An empty mode, or any mode containing "model" such as "model,data", joins the
			// cleaned model and runs afterGet before the data is added.
			if (dataPartMode.length() == 0 || dataPartMode.indexOf("model") != -1) {
				jpart.join(inputList.getModel(param).cleanJS()); 
				afterGet(out, param, custmizeObject, jpart);
			}
				
			// 加入修复page信息的操作
			inputList.fixPaging(param);
			jpart.join(inputList.getData(param));
			out.print(jpart);
		}
	}
}
