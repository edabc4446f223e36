/*
 * Answers GET with a JSON part built from the CustomizeObject: optionally the model (passed
 * through afterGet), always followed by the data. The other verbs do nothing.
 */
package com.drariria.ui.core.utils;

import com.drariria.ui.core.CustomizeObject;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

public class GetModelDataActor extends Actor {

    @Override
    public void doGet(PrintWriter out, Param param, CustomizeObject custmizeObject) {

	String dataPartMode = param.getStr("DataPartMode");
	JSONPart jpart = new JSONPart();
	// An empty mode or any mode containing "model" includes the model; for example "data" yields
	// the data part only.
	if (dataPartMode.length() == 0 || dataPartMode.indexOf("model") != -1) {
	    jpart.join(custmizeObject.getModel(param));
	    afterGet(out, param, custmizeObject, jpart);
	}
	// Data is joined after the model, so the model part always comes first.
	jpart.join(custmizeObject.getData(param));
	// Unlike GetModelActor, exceptions are not caught here and toString is printed rather than
	// cleanJS.
	out.print(jpart.toString());
    }

    @Override
    public void doDelete(PrintWriter out, Param param, CustomizeObject custmizeObject) {

    }

    @Override
    public void doHead(PrintWriter out, Param param, CustomizeObject custmizeObject) {

    }

    @Override
    public void doPost(PrintWriter out, Param param, CustomizeObject custmizeObject) {

    }

    @Override
    public void doPut(PrintWriter out, Param param, CustomizeObject custmizeObject) {

    }

}
