/*
 * Report contract on top of CustomizeObject: delete a model, update a model, and print report
 * output.
 */
package com.drariria.ui.core.report;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Param;

public interface IReport extends CustomizeObject{
	public void deleteModel(Param param) throws Err;
	public void updateModel(Param param) throws Err;
	public void printReport(Param param) throws Err;		
}
