/*
 * Holds one dictionary's option rows, each row laid out as code, display value and an is-default
 * flag. The constructor picks the default code. getValue maps a code to its text.
 * getJavascriptArray builds a JavaScript array literal of code, value and pinyin initials once and
 * memoizes it, and getJSON embeds that literal.
 */
package com.drariria.dictionary;

import com.drariria.ui.core.utils.CoreUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.drariria.util.pinyin;

public class SingleDict implements Dict {
	private static final long serialVersionUID = 1L;
	/**
	 * 字典的ID
	 */
	private String id;
	/**
	 * 字典的取值长度
	 */
	private String length;
	/**
	 * 字典的类型
	 */
	private DictType type;
	/**
	 * 字典项的二维数组
	 */
	private String[][] optionsArray;
	/**
	 * 字典项的JavaScript的静态数组
	 */
	private String javascriptArray;
	/**
	 * 字典的名称
	 */
	private String name;
	/**
	 * 字典的默认值
	 */
	private String defaultValue=null;
	
	/**
	 * 构造函数
	 * 
	 * @param id				字典的ID编号
	 * @param name				字典的名称	
	 * @param type				字典的类型(SINGLE_ORDINARY_DICT,MULTI_SLOPE_DICT,MULTI_EQUILONG_DICT)
	 * @param length            取值长度
	 * @param optionsArray     	字典的二维数组
	 */
	public SingleDict(String id,String name,DictType type,String length,String[][] optionsArray) {
		this.id = id;
		this.name = name;
		this.length = length;
		this.type = type;
		this.optionsArray = optionsArray; 		
		for(int i=0;i<optionsArray.length;i++) {
			// The first row flagged exactly "true" wins, e.g. rows 01/false, 02/true, 03/true give
			// "02"; with no flagged row the default stays null.
			if(optionsArray[i][2].equals("true")) {
				defaultValue = optionsArray[i][0];
				break;
			}
		}
	}
	
	/**
	 * 获取默认值
	 * 
	 * @return 默认值
	 */
	public String getDefaultValue() {	
		return defaultValue;
	}

	@Override
	public String getId(){
		return id;
	}
	
	@Override
	public String getLength() {
		return length;
	}
	
	@Override
	public String getValue(String optionID) {
		for(int i=0;i<optionsArray.length;i++) {
			// Exact, case-sensitive match on the code column, returning the value column.
			if(optionsArray[i][0].equals(optionID))
				return optionsArray[i][1];
		}
		// An unknown code gives an empty string, not null.
		return "";
	}
	
	@Override
	public String getJavascriptArray() {
		// Built on first call and then reused, so later edits to the rows, which getOptionsArray
		// hands out, do not show here.
		if (javascriptArray == null) {
			StringBuilder js = new StringBuilder(20);
			for(int i=0;i<optionsArray.length;i++) {			
				js.append(",['");
				CoreUtils.appendTrans(js, '\'', optionsArray[i][0]);
				js.append("','");
				CoreUtils.appendTrans(js, '\'', optionsArray[i][1]);
				js.append("','");
				CoreUtils.appendTrans(js, '\'', pinyin
						.getPinYinHeadLowerChar(optionsArray[i][1]));							
				js.append("']");
			}
			// Each entry was prefixed with a comma, and substring(1) drops the leading one, e.g.
			// two rows give [['01','A','a'],['02','B','b']]; DictFactory rejects empty option
			// lists before building, so there is a comma to drop.
			javascriptArray = new StringBuilder("[").append(
				js.toString().substring(1)
			).append("]").toString();
		}
		return javascriptArray;
	}

	@Override
	public JSONObject getJSON() {
		JSONObject dict = new JSONObject();
		try {
			dict.put("type", type.toString());
			dict.put("id", id);
			// Value length is only emitted for the two multi-level types.
			if (type != DictType.SINGLE_ORDINARY_DICT)
				dict.put("length", length);
			dict.put("data", new JSONValue(getJavascriptArray()));
		} catch (JSONException e) {
			// 忽略JSON构造异常
		}
		return dict;
	}

	@Override
	public String[][] getOptionsArray() {
		return optionsArray;
	}

	@Override
	public String getName() {
		return name;
	}
	@Override
	public DictType getType() {
		return type;
	}
}
