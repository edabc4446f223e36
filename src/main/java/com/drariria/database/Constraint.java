package com.drariria.database;

import com.drariria.util.OneWayChain;

import java.io.Serializable;

/**
 * 清单对象约束信息，包括外键、唯一索引、主键等约束信息
 * 
 */
public class Constraint implements OneWayChain , Serializable {

	/**
	 * 序列
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 主对象
	 */
	private String ObjectId = "1";
	
	/**
	 * 约束名称
	 */
	private String ConstraintName = null;

	/*
	 * 约束类型
	 */
	private ConstraintType ConstraintType = null;
	
	/**
	 * 约束连接的对立主对象ID
	 */
	private String LinkTable = " -1";
	
	
	/**
	 * 删除标记
	 */
	private int DeleteFlag = 0;
	
	/**
	 * 关联的列ID，-1代表非外键关联
	 */
	private int ColumnId = -1;

	/**
	 * 要引用的对立列ID，-1代表非外键关联
	 */
	private int LinkColumn = -1;

	/**
	 * 指向的下一个约束信息
	 */
	private Constraint next = null;
	
	/**
	 * 拥有的列数（具备联合性质，例如：联合主键，联合索引）
	 */
	private int columnNum = 0;

	/**
	 * 内部使用的构造函数
	 * 
	 * @param objectId
	 * @param constraintName
	 * @param constraintType
	 * @param linkTable
	 * @param deleteFlag
	 * @param columnId
	 * @param linkColumn
	 */
	protected Constraint(String objectId, String constraintName,ConstraintType constraintType, String linkTable, int deleteFlag, int columnId, int linkColumn) {
		// Fields are assigned as given with no null or range checks; columnNum is not set here and
		// stays 0 until setColumnNum is called.
		ObjectId = objectId;
		ConstraintName = constraintName;
		ConstraintType = constraintType;
		LinkTable = linkTable;
		DeleteFlag = deleteFlag;
		ColumnId = columnId;
		LinkColumn = linkColumn;
	}

	/**
	 * 获用约束名
	 * 
	 * @return
	 */
	public String getConstraintName() {
		// Several Constraint objects can share one name, one per column of a composite key;
		// MetaTable.getConstraints(String) groups them by this value.
		return ConstraintName;
	}

	/*
	 * 获得约束类型
	 * 
	 * @return
	 */
	public ConstraintType getConstraintType() {
		return ConstraintType;
	}

	/*
	 * 获得删除标记
	 * 
	 * @return
	 */
	public int getDeleteFlag() {
		return DeleteFlag;
	}

	/**
	 * 获用列ID
	 * 
	 * @return
	 */
	public int getColumnId() {
		// -1 means the constraint is not a foreign key link.
		return ColumnId;
	}

	/**
	 * 获用约束关联的对立列ID
	 * 
	 * @return
	 */
	public int getLinkColumn() {
		return LinkColumn;
	}

	/**
	 * 获用約束连接的对立主对象ID
	 * 
	 * @return
	 */
	public String getLinkTable() {
		return LinkTable;
	}
	
	/**
	 * 取所属的表对象ID
	 * 
	 * @return
	 */
	public String getObjectId() {
		return ObjectId;
	}
	
	/**
	 * 返回下一个约束信息对象
	 * 
	 * @return
	 */
	public Constraint next() {
		return next;
	}
	
	/**
	 * 设置下一个约束信息对象
	 * 
	 * @param constraint
	 */
	protected void setNext(Constraint constraint){
		// Used by MetaTable.addConstraint to push this constraint onto the front of the chain, so
		// the chain order is the reverse of insertion order.
		next = constraint;
	}

	/**
	 * 获得列数
	 * @return
	 */
	public int getColumnNum() {
		return columnNum;
	}

	/**
	 * 设置列数（具备联合性质，例如：联合主键，联合索引）时使用到
	 * @param columnNum
	 */
	public void setColumnNum(int columnNum) {
		// Stored as given; nothing ties this count to the number of Constraint entries that share
		// this constraint name.
		this.columnNum = columnNum;
	}
	
}
