package com.drariria.database;

import com.drariria.util.OneWayChain;

/**
 * 元数据列
 * 
 */
public class MetaColumn implements OneWayChain, Column {

	private static final long serialVersionUID = 1L;

	/**
	 * 数据类型
	 */
	private DataType DataType;

	/**
	 * 精度
	 */
	private int DecimalDigits = 0;

	/**
	 * 默认值
	 */
	private String DefaultValue = null;

    /**
     * 元数据列ID
     */
	private int Id;

	/**
	 * 列长度
	 */
	private int Length = 0;

	/**
	 * 列逻辑名
	 */
	private String Lname;

	/**
	 * 所属表
	 */
	private MetaTable mt;
    
	/**
	 * 下一个列信息对象
	 */
	private MetaColumn next = null;
	/**
	 * 是否非空
	 */
	private boolean NotNull;

	/**
	 * 对象ID
	 */
	private String ObjectId;

	/**
	 * 列物理名
	 */
	private String Pname;

    /**
	 * 是否是主键
	 */
	protected boolean PrimaryKey = false;

    /**
	 * 是否具备外键
	 */
	protected boolean ForeignKey = false;

	/**
	 * 在清单中的顺序
	 */
	protected int ColumnIndex;

	/**
	 * 专题集
	 */
	private SpecialSet SpecialSet;

	/**
	 * 单位
	 */
	private String Unit;

	/**
	 * 构造函数，生要是内部构造的时候用
	 * 
	 * @param mt
	 *            列所属的表
	 * @param objectId
	 *            列所属的主对象ID
	 * @param id
	 *            列物理ID
	 * @param lname
	 *            列逻辑名称
	 * @param pname
	 *            列物理名称
	 * @param dataType
	 *            数据类型
	 * @param length
	 *            列宽
	 * @param unit
	 *            列单位
	 * @param notNull
	 *            是否不许为空
	 * @param defaultValue
	 *            默认值
	 * @param decimalDigits
	 *            精度/小数位
	 * @param columnIndex
	 *            在界面清单中的哪个位置/列
	 * @param specialSet
	 *            专题集
	 */
	protected MetaColumn(MetaTable mt,String objectId, int id, String lname, String pname,
			DataType dataType, int length, boolean notNull, String defaultValue,
			SpecialSet specialSet, String unit, int decimalDigits, int columnIndex) {

		// The foreign key and primary key flags start false and are set later through
		// setPrimaryKeyOrForeignKey.
		ObjectId = objectId;
		Id = id;
		Lname = lname;
		Pname = pname;
		DataType = dataType;
		Length = length;
		NotNull = notNull;
		DefaultValue = defaultValue;
		SpecialSet = specialSet;
		Unit = unit;
		DecimalDigits = decimalDigits;
		ColumnIndex = columnIndex;
		this.mt = mt;

	}

	/**
	 * 获取属性
	 * 
	 * @param attributeName
	 *            属性名
	 * @return
	 */
	public Attribute getAttribute(String attributeName) {
		// This does not read a field; each call looks the attribute up through MetaFactory by
		// object ID and column ID.
		return MetaFactory.getAttribute(ObjectId, Id, attributeName);
	}

	/**
	 * 获用列的数据类型
	 * 
	 * @return
	 */
	public DataType getDataType() {
		return DataType;
	}

	/**
	 * 获用精度
	 * 
	 * @return
	 */
	public int getDecimalDigits() {
		return DecimalDigits;
	}

	/**
	 * 获用默认值
	 * 
	 * @return
	 */
	public String getDefaultValue() {
		return DefaultValue;
	}

	/**
	 * 获用元数据列ID
	 * 
	 * @return
	 */
	public int getId() {
		return Id;
	}

	/**
	 * 获用列的宽度
	 * 
	 * @return
	 */
	public int getLength() {
		return Length;
	}

	/**
	 * 获用列逻辑名
	 * 
	 * @return
	 */
	public String getLname() {
		return Lname;
	}

	/**
	 * 获用列所属对象ID
	 * 
	 * @return
	 */
	public String getObjectId() {
		return ObjectId;
	}

	/**
	 * 获用列的物理名
	 * 
	 * @return
	 */
	public String getPname() {
		return Pname;
	}

	/**
	 * 取列在界面清单中从左到右的第几个位置
	 * 
	 * @return
	 */
	public int getColumnIndex() {
		return ColumnIndex;
	}

	/**
	 * 获用列可能的专题
	 * 
	 * @return
	 */
	public SpecialSet getSpecialSet() {
		return SpecialSet;
	}

	/**
	 * 取列所属的表
	 * 
	 * @return
	 */
	public MetaTable getTable(){
		return mt;
	}
	
	/**
	 * 获用列所拥有的单位
	 * 
	 * @return
	 */
	public String getUnit() {
		return Unit;
	}

	/**
	 * 列是否拥有某个属性
	 * 
	 * @param attributeName
	 *            属性名
	 * @return
	 */
	public boolean hasAttribute(String attributeName) {
		// This performs the same lookup as getAttribute, so each call reaches MetaFactory again.
		if (MetaFactory.getAttribute(ObjectId, Id, attributeName) != null)
			return true;
		else
			return false;
	}

	/**
	 * 列成员是否不能为空
	 * 
	 * @return
	 */
	public boolean isNotNull() {
		return NotNull;
	}

	/**
	 * 判断列是否主键
	 * 
	 * @return
	 */
	public boolean isPrimaryKey() {
		return PrimaryKey;
	}

	/**
	 * 取是否是含有标记列（含有 signflag 属性）
	 * 
	 * @return 含有 signflag 属性时返回true，否则返回false
	 */
	public boolean isSign() {
		if (getAttribute("signflag") != null)
			return true;
		else
			return false;
	}

	/**
	 * 根据约束类型设置为主键或外键，主键同时设为非空
	 * 
	 * @param type
	 *            约束类型
	 */
	protected void setPrimaryKeyOrForeignKey(ConstraintType type) {
		// A PrimaryKey also forces NotNull. Any other type, including Unique and Reference, sets
		// ForeignKey.
		if(type == ConstraintType.PrimaryKey){
			PrimaryKey = true;
			NotNull = true;
		}
		else
			ForeignKey = true;
	}
	
	/**
	 * 设置是否为主键
	 * @param primaryKey
	 */
	protected void setPrimaryKey(boolean primaryKey){
		// Only the primary key flag is set; ForeignKey and NotNull are left untouched.
		PrimaryKey = primaryKey;
	}
	
	/**
	 * 返回下一个元数据信息对象
	 * 
	 * @return
	 */
	public MetaColumn next() {
		return next;
	}

	/**
	 * 设置下一个元数据对象
	 * 
	 * @param metaColumn
	 */
	protected void setNext(MetaColumn metaColumn) {
		// MetaTable walks this chain for the column list, so the link order defines the column
		// order.
		next = metaColumn;
	}

	/**
	 * 检查列是否具备外键
	 * 
	 * @return
	 */
	public boolean hasForeignKey() {
		return ForeignKey;
	}

	/**
	 * 得到该列的信息<br>
	 * 
	 * @return 存放列信息的数组
	 */
	public String[] getColumns() {
		// Element order is fixed: id, lname, pname, type value, length, notnull, default,
		// specialset, unit, decimals, index. A null DefaultValue or SpecialSet becomes the text
		// "null", while Unit stays null. A null DataType throws.
		String[] col = { String.valueOf(Id), Lname, Pname, String.valueOf(DataType.getValue()),
				String.valueOf(Length), String.valueOf(NotNull), String.valueOf(DefaultValue),
				String.valueOf(SpecialSet), Unit, String.valueOf(DecimalDigits),
				String.valueOf(ColumnIndex) };
		return col;
	}
}
