/*
 * Saves rows of a table against all of its metadata columns; the constructor copies the table's
 * column array and id, so init has nothing left to load.
 */
package com.drariria.ui.core.input;

import com.drariria.Err;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.Param;

/**
 * 按表的全部列定义保存数据
 *<p>columns 和 tableId 取自传入的表定义
 */
public class DataSave extends AbstractSave {

	public DataSave(Param param, MetaTable mt) {
		super(param);
		this.columns=mt.getColumnArray();
		setTableId(mt.getId());
	}	

	@Override
	protected void init(Param param) throws Err {
		/*本方法不需要实现*/		
	}		

}
