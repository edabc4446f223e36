/*
 * Answers GET by fetching the model from the CustomizeObject, handing it to the afterGet hook and
 * printing its cleanJS form. The other HTTP verbs do nothing.
 */
package com.drariria.ui.core.utils;

import com.drariria.ui.core.CustomizeObject;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

public class GetModelActor extends Actor {

    @Override
    public void doGet(PrintWriter out, Param param, CustomizeObject custmizeObject) {
	JSONPart model;
	try {
	    model = custmizeObject.getModel(param);
	    // Runs before printing, so any change afterGet makes to the model appears in the output.
	    afterGet(out, param, custmizeObject, model);
	    out.print(model.cleanJS());
	} catch (Exception e) {
	    // Printing is the last step, so on failure this method writes no partial model before the
	    // error report.
	    report2Client(param, out, e);
	}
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
