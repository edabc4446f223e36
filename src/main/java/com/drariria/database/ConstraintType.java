/*
 * Maps each constraint kind to a one-letter code, returned by toString and matched by
 * parseConstraintType, and to a name prefix from getPrefix. Parsing scans values() for an exact,
 * case-sensitive code match; an empty, "0" or unmatched code throws KingleException, so callers
 * never get null.
 */
package com.drariria.database;

import com.drariria.KingleException;

/**
 * 约束类型
 * 
 */
public enum ConstraintType {

	/**
	 * 主键
	 */
	PrimaryKey("P","PK"),
	
	/**
	 * 外键
	 */
	ForeignKey("F","FK"),

	/**
	 * 索引
	 */
	Unique("U","IDX"),
	
	/**
	 * 引用
	 */
	Reference("R","REF");

	private String prefix = null;
	
	/**
	 * 字符串形式
	 */
	private String stringValue = null;

	/**
	 * 根据字符串内容构造
	 * 
	 * @param name
	 * @param NamePrefix
	 */
	private ConstraintType(String name,String NamePrefix) {
		stringValue = name;
		prefix = NamePrefix;
	}
	
	/**
	 * 获取约束名称前缀
	 * 
	 * @return
	 */
	public String getPrefix(){
		return prefix;
	}

	/**
	 * 输出字符串类型
	 */
	public String toString() {
		return stringValue;
	}

	/**
	 * 通过字符串类型解析该类型
	 * 
	 * @param sps
	 *            字符串类型
	 * @return 返回字符串参数所表示的约束类型
	 */
	public static ConstraintType parseConstraintType(String sps) {
		if(sps.equals("") || sps.equals("0"))
			throw new KingleException("不支持的外键类型:" + sps);
		
		ConstraintType val = null;
		for (ConstraintType sp : values()) {
			// For example "F" yields ForeignKey, while "f" throws.
			if (sp.stringValue.equals(sps)) {
				val = sp;
				break;
			}
		}
		if (val == null)
			throw new KingleException("不支持的外键类型:" + sps);
		else
			return val;
	}

}
