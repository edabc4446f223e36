/*
 * Routes report requests to an IReport by request kind: get dispatches on the DataPartMode
 * parameter, delete calls deleteModel, put calls updateModel, and doPost does nothing.
 */
package com.drariria.ui.core.report;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

/**
 * Report system category controllers under this actor
 */
public class ReportActor extends Actor{

	public ReportActor() {
		super();
	}

	/**
	 * With puredata, printReport writes the export itself and nothing is written to out. With
	 * pageCount, getData's page list is printed. An empty mode, or any mode containing "model",
	 * prints the model after cleanJS; any other mode prints an empty JSON part.
	 */
	@Override
	public void get(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err{
		IReport reportImplement = (IReport)custmizeObject;
		String dataPartMode = param.getStr("DataPartMode");
		if(dataPartMode.equals("puredata")){
			reportImplement.printReport(param);
		}else if(dataPartMode.equals("pageCount")){
			out.print(reportImplement.getData(param));
		}else{
			JSONPart jpart = new JSONPart();
			if(dataPartMode.length()==0 || (dataPartMode.indexOf("model")!=-1)){
				jpart.join(reportImplement.getModel(param).cleanJS());
			}
			out.print(jpart);
		}
	}

	@Override
	public void delete(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
		((IReport)custmizeObject).deleteModel(param);
	}

	@Override
	public void put(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
		((IReport)custmizeObject).updateModel(param);	
	}
	
	

	@Override
	public void doPost(PrintWriter out, Param param, CustomizeObject custmizeObject) {
		
	}
}
