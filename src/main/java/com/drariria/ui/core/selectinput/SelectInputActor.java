/*
 * Handles requests for select modules. get writes the model part when DataPartMode is empty or
 * contains "model", then always adds the data part, printing everything as one JSON text. post
 * casts the object to SelectInput, saves the selection and reports success.
 */
package com.drariria.ui.core.selectinput;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

public class SelectInputActor extends Actor {
	
	public void get(PrintWriter out, Param param,
			CustomizeObject custmizeObject) throws Err {
		String dataPartMode=param.getStr("DataPartMode");
		JSONPart jpart=new JSONPart();
		if(dataPartMode.length()==0||dataPartMode.indexOf("model")!=-1){
			jpart.join(custmizeObject.getModel(param).cleanJS());
			afterGet(out, param, custmizeObject, jpart);
		}
		jpart.join(custmizeObject.getData(param));
		out.print(jpart.toString());
	}

	public void post(PrintWriter out, Param param,
			CustomizeObject custmizeObject) throws Err {
		((SelectInput)custmizeObject).saveAndUpdate(param);
		report2Client(out, true, null);
	}
}
