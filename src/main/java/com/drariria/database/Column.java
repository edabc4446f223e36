package com.drariria.database;

import java.io.Serializable;

/**
 * 存储一个数据库列的信息
 */
public interface Column extends Serializable {
	/**
	 * 取得列类型
	 * 
	 * @return 取得列类型
	 */
	public DataType getDataType();

	/**
	 * 取得列的字符长度，该长度不一定等于其作用于父容器的相关属性
	 * 
	 * @return 列的字符长度
	 */
	public int getLength();

	/**
	 * 取得小数点数
	 * 
	 * @return 小数点数
	 */
	public int getDecimalDigits();

	/**
	 * 取得列的默认值
	 * 
	 * @return 默认值
	 */
	public String getDefaultValue();

	/**
	 * 判断是不是主键
	 * 
	 * @return 是否是主键
	 */
	public boolean isPrimaryKey();

	/**
	 * 不可以为空
	 * 
	 * @return
	 */
	public boolean isNotNull();

	/**
	 * Drives ColumnDivider.deal. Only NoSpecialSet sends a column on to the handler chosen by
	 * getDataType. Every other value routes it to a handler for that role. This must not return
	 * null, because deal switches on it directly and a null enum throws NullPointerException.
	 */
	public SpecialSet getSpecialSet();

	public String getUnit();

	/**
	 * 获得列的id
	 * 
	 * @return
	 */
	public int getId();

	/**
	 * 获得列属性唯一的Id
	 * 
	 * @return
	 */
	public String getObjectId();

	/**
	 * 有无指定属性
	 * 
	 * @param attrName
	 * @return
	 */
	public boolean hasAttribute(String attrName);

	/**
	 * 有外键
	 * 
	 * @return
	 */
	public boolean hasForeignKey();

	/**
	 * 获取指定属性
	 * 
	 * @param attrName
	 * @return
	 */
	public Attribute getAttribute(String attrName);

	/**
	 * 获取显示用的名字
	 * 
	 * @return
	 */
	public String getPname();

	/**
	 * 获取逻辑上的名字
	 * 
	 * @return
	 */
	public String getLname();

	/**
	 * 获取列在表中的index
	 * 
	 * @return
	 */
	public int getColumnIndex();

}
