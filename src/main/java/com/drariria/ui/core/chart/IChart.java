/*
 * Chart module contract that adds dynamic data retrieval and model delete and update to
 * CustomizeObject; ChartActor calls all three.
 */
package com.drariria.ui.core.chart;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

public interface IChart extends CustomizeObject {
	public JSONPart getDynamicData(Param param)throws Err;
	
	public void deleteModel(Param param) throws Err;
	
	public void updateModel(Param param) throws Err;
}
