/*
 * Declares a customizable object whose extra operation saves the user's selection from the request
 * param.
 */
package com.drariria.ui.core.selectinput;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Param;

/**
 * 选择模块提供的功能可以
 * <li>显示待选数据
 * <li>显示已选数据
 * <li>保存与更新数据到本地关联表
 */
public interface SelectInput extends CustomizeObject{
	
	public void saveAndUpdate(Param param) throws Err;
	
}
