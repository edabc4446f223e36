package com.drariria.dictionary;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 字典数据接口定义
 */
public interface Dict extends Serializable {

	/**
	 * 获取字典的类型
	 * @return 字典类型
	 */
	public DictType getType();
	
	/**
	 * 获取字典的ID号
	 * @return 字典ID号
	 */
	public String getId();
	
	/**
	 * 获取字典的取值长度
	 * @return 字典取值长度
	 */
	public String getLength();

	/**
	 * 根据字典项的ID值获取值内容
	 * @param optionID	字典项的ID值
	 * @return 字典项的内容
	 */
	public String getValue(String optionID); 
	
	/**
	 * 获取字典的静态数据
	 */
	public String getJavascriptArray() ;
	
	/**
	 * 获取字典项的数组值
	 */
	public String[][] getOptionsArray();

	/**
	 * 获取字典的JSON数据
	 */
	public JSONObject getJSON();
	
	/**
	 * 获取字典名称
	 * @return 字典名称
	 */
	public String getName();
	

	/**
	 * Returns the code of the first option flagged as default, or null when no option carries the
	 * flag.
	 */
	public String getDefaultValue();

}
