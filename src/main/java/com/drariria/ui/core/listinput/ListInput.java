/*
 * Joins the Input and List contracts for grids with editable rows, adding batch save-or-update and
 * reading one row.
 */
package com.drariria.ui.core.listinput;

import com.drariria.Err;
import com.drariria.ui.core.input.Input;
import com.drariria.ui.core.list.List;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

public interface ListInput extends Input,List {
	//处理批量添加,而输入项可以动态添加的情况
	public void saveAndUpdate(Param param) throws Err;
	public JSONPart getRow(Param param) throws Err;

}
