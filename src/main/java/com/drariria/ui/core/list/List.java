/*
 * Contract a list page object fulfils so that ListActor can serve it: the write actions a list
 * accepts, paging correction before data reads, authorization, profile saving, and access to its
 * columns, default group and default parameters.
 */
package com.drariria.ui.core.list;

import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Param;

import java.util.HashMap;

public interface List extends CustomizeObject {

	/**
	 * 删除页面数据
	 * @throws Err
	 */
	public void delete(Param param) throws Err;
	
	/**
	 * 如果不能分页,则修正分页合理性
	 * @param param 在param中放置修正后的分页大小
	 */
	public void fixPaging(Param param);
	
	
	/***
	 * 改变页面所属分组
	 * @throws Err
	 */
	public void changeGroup(Param param)throws Err;
	
	/**
	 * 批量更新页面
	 * @throws Err
	 */
	public void batchupdate(Param param)throws Err;
	
	/**
	 * 返回该页面的所有列对象
	 */
	public Column[] getColumns();
	
	/**
	 * ListActor calls this for the "%audit" and "%dataload" actions when no data part was asked
	 * for.
	 */
	public void  authIt(Param param) throws Err;
	
	public void saveProfile(Param param) throws Err;
	
	public void setDefautParam(String paramName, String paramValue) throws Err;
	
	public String getDefautGroup() throws Err;

	public String getDefautGroupDir() throws Err;

	public HashMap<String, String> getDefaultParam() throws Err;
	
}
