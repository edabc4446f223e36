package com.drariria.database;

import com.drariria.util.OneWayIterator;
import com.evdedex.sql.ConnectionManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 数据表的元数据对象<br>
 * 提供系统实时元数据使用。<br>
 * 
 * 
 */
public class MetaTable implements Serializable {

	/**
	 * 内部序列化用
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 属性信息链
	 */
	private Attribute attributes = null;

	/**
	 * 是否具备权限
	 */
	private boolean auth = false;
	
	/**
	 * 在什么目录
	 */
	private String catalog = null;
	
	/**
	 * 列数量
	 */
	private int columnCount = 0;

	/**
	 * 列信息链
	 */
	private MetaColumn columns = null;

	/**
	 * 缓存的主键列数组
	 */
	private MetaColumn[] pmks = null;

	/**
	 * 约束信息链
	 */
	private Constraint constraints = null;
	
	/**
	 * 在的数据库连接
	 */
	private String dblink = null;
	
	/**
	 * 数据库类型
	 */
	private int DBType = 0;
	
	/**
	 * 数据库字符集
	 */
	private String DBCharset = null;

	/**
	 * 逻辑名
	 */
	private String lname = null;

	/**
	 * 定义的名称，主要用作数据表SQL中留用
	 */
	private String name = null;

	/**
	 * 对象ID
	 */
	private String objectId = "-1";

	/**
	 * 物理名
	 */
	private String pname = null;

	/**
	 * 对象类型
	 */
	private int type = 0;

	/**
	 * 构造元数据对象，内部使用<br>
	 * 
	 * @param object_id
	 *            对象ID
	 * @param catalog
	 *            所在目录
	 * @param lname
	 *            逻辑名
	 * @param pname
	 *            物理名
	 * @param tid
	 *            对象类型
	 * @param dblink
	 *            所处连接
	 * @param auth
	 *            是否有全部列权限
	 * @param DBMSType
	 *            数据库类型
	 */
	protected MetaTable(String object_id, String catalog, String lname, String pname, int tid,
			String dblink, boolean auth, int DBMSType) {
		// The constructor goes through reloadParamter, so building a table already notifies the
		// MetaFactory cache.
		reloadParamter(object_id, catalog, lname, pname, tid, dblink, auth, DBMSType);
	}

	/**
	 * 构造方法中使用
	 * 
	 * @param attribute
	 */
	protected void addAttribute(AttributeCommon attribute) {
		// New attributes are pushed on the front, so iteration runs newest first.
		if (attributes != null)
			attribute.setNext(attributes);
		attributes = attribute;
	}

	/**
	 * 构造方法中使用
	 * 
	 * @param constraint
	 */
	protected void addConstraint(Constraint constraint) {
		if (constraints != null)
			constraint.setNext(constraints);
		constraints = constraint;
	}

	/**
	 * 根据属性名获取该表的属性对象
	 * 
	 * @param attributeName
	 *            属性名
	 * @return
	 */
	public Attribute getAttribute(String attributeName) {
		return MetaFactory.getAttribute(objectId, attributeName);
	}

	/**
	 * 取得该对象下的所有属性
	 * 
	 * @return
	 */
	public Iterable<Attribute> getAttributes() {
		return new OneWayIterator<Attribute>(attributes);
	}

	/**
	 * 返回所在目录
	 * 
	 * @return
	 */
	public String getCatalog() {
		return catalog;
	}
	
	/**
	 * 获取该表下的指定列<br>
	 * 如果不存在，则返回null
	 * 
	 * @param columnId
	 *            列ID
	 * @return
	 */
	public MetaColumn getColumn(int columnId){
		return MetaFactory.getColumn(objectId, columnId);
	}
	
	/**
	 * 根据列标识取希望取得的列<br>
	 * 如果不存在，则返回null
	 * 
	 * @param columnId
	 *            列标识
	 * @return 返回meta_column
	 */
	public MetaColumn getColumn(String columnId){
		return MetaFactory.getColumn(objectId, columnId);
	}
	
	/**
	 * 以数组方式按链表顺序获得表的所有列
	 * 
	 * @return
	 */
	public MetaColumn[] getColumnArray(){
		// The array size comes from columnCount, not from the chain length. If the chain holds
		// more columns than the count, this throws ArrayIndexOutOfBoundsException. If it holds
		// fewer, the trailing slots stay null.
		MetaColumn[] ret = new MetaColumn[columnCount];
		MetaColumn cur = columns;
		int i = 0;
		while(cur != null){
			ret[i++] = cur; 
			cur = cur.next();
		}
		return ret;
	}
	
	/**
	 * 获取signflag 列，不存在，则返回null
	 * 
	 * @return
	 */
	public MetaColumn getSignedColumn(){
		MetaColumn col = null;
		// The attribute is found in the table's own chain, and the column is then looked up by the
		// attribute's column ID through MetaFactory. The first match in the chain wins.
		for(Attribute a : this.getAttributes()){
			if(a.getName().equals("signflag"))
			{
				col = this.getColumn(a.getColumnId());
				break;
			}
		}
		return col;
	}
	
	/**
	 * 根据物理名取希望取得的列<br>
	 * 允许不区分大小写
	 * 
	 * @param name
	 *            物理名
	 * @return 返回meta_column，不存在，则返回null
	 */
	public MetaColumn getColumnByName(String name) {
		// The match ignores case. It throws if a column's Pname is null, and a null argument
		// simply returns null.
		for (MetaColumn mc = columns; mc != null; mc = mc.next())
			if (mc.getPname().equalsIgnoreCase(name))
				return mc;
		return null;
	}

	/**
	 * 返回列数量
	 * 
	 * @return
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * 取得所有列的迭代器
	 * 
	 * @return
	 */
	public Iterable<MetaColumn> getColumns() {
		return new OneWayIterator<MetaColumn>(columns);
	}

	/**
	 * 检查本主对象是否连接到目标主对象
	 * 
	 * @param targetTableId
	 *            目标主对象ID
	 * @return Constranit Name
	 */
	public String isLinkTo(String targetTableId) {
		// This returns the name of the first constraint in the chain whose LinkTable equals the
		// target, whatever its type. The chain holds the most recently added constraint first.
		for (Constraint c = constraints; c != null; c = c.next())
			if (c.getLinkTable().equals(targetTableId))
				return c.getConstraintName();
		return null;
	}

	/**
	 * 检查本主对象主键是否同指定的主键相同
	 * 
	 * @param mt
	 *            目标主对象
	 * @return
	 */
	public boolean isSamePMK(MetaTable mt) {
		if (isLinkTo(mt.getObjectId()) == null)
			return false;
		
		String constraintName = isLinkTo(mt.getObjectId());
		Constraint[] constraints = getConstraints(constraintName);

		boolean isSame = true;
		// The number of constraint rows under that name must equal the primary key count. Every
		// row must then join a primary key column to a primary key column of the target table.
		if (constraints.length == getPrimaryKeys().length) {
			for (int i = 0; i < constraints.length; i++) {
				// A null column from either lookup causes a NullPointerException here.
				MetaColumn selfColumn = getColumn(constraints[i].getColumnId());
				MetaColumn linkColumn = mt.getColumn(constraints[i].getLinkColumn());
				if (selfColumn.isPrimaryKey() == true && linkColumn.isPrimaryKey() == true)
					isSame = true;
				else {
					isSame = false;
					break;
				}
			}
		} else
			isSame = false;

		return isSame;
	}

	/**
	 * 获取当前表中的某个约束对象
	 * 
	 * @param constraintName
	 *            约束名称
	 * @param columnId
	 *            列ID
	 * @return
	 */
	public Constraint getConstraint(String constraintName, int columnId) {
		return MetaFactory.getConstraint(objectId, constraintName, columnId);
	}

	/**
	 * 取得当前表中的约束迭代器
	 * 
	 * @return
	 */
	public Iterable<Constraint> getConstraints() {
		return new OneWayIterator<Constraint>(constraints);
	}

	/**
	 * 根据约束名取约束数组<br>
	 * 
	 * @param name
	 *            约束名
	 * @return
	 */
	public Constraint[] getConstraints(String name) {
		ArrayList<Constraint> al = new ArrayList<Constraint>(5);
		// Matching is exact and case sensitive. A constraint with a null name throws. No match
		// gives an empty array, never null.
		for (Constraint c = constraints; c != null; c = c.next())
			if (c.getConstraintName().equals(name))
				al.add(c);
		return al.toArray(new Constraint[al.size()]);
	}

	/**
	 * 根据约束类型取约束<br>
	 * 
	 * @param type
	 *            约束类型
	 * @return
	 */
	public Constraint[] getConstraints(ConstraintType type) {
		ArrayList<Constraint> al = new ArrayList<Constraint>(5);
		for (Constraint c = constraints; c != null; c = c.next())
			if (c.getConstraintType() == type)
				al.add(c);
		return al.toArray(new Constraint[al.size()]);
	}
	
	/**
	 * 获取所有外键和参照
	 * @return Constraint[]
	 */
	public Constraint[] getForeignKeyAndReference(){
		ArrayList<Constraint> al = new ArrayList<Constraint>(5);
		for (Constraint c = constraints; c != null; c = c.next())
			if (c.getConstraintType() == ConstraintType.ForeignKey || c.getConstraintType() == ConstraintType.Reference)
				al.add(c);
		return al.toArray(new Constraint[al.size()]);
	}

	/**
	 * 获取表所在数据库连接
	 * 
	 * @return
	 */
	public String getDblink() {
		return dblink;
	}

	/**
	 * 设置数据库连接
	 * 
	 * @param dbLink
	 *            连接名
	 */
	public void setDblink(String dbLink) {
		this.dblink = dbLink;
	}
	
	/**
	 * 返回数据库类型
	 * 
	 * @return
	 */
	public int getDBType(){
		return DBType;
	}
	
	/**
	 * 获取数据库字符集
	 * @return
	 */
	public String getCharset(){
		if(DBCharset == null){
			// The charset is fetched once and cached upper-cased and trimmed. A null from the data
			// source manager throws NullPointerException.
			DBCharset = ConnectionManager.currentManager().getDataSourceManager().getCharset(dblink).trim().toUpperCase();
		}
		return DBCharset;
	}

	/**
	 * 返回对象逻辑名
	 * 
	 * @return
	 */
	public String getLname() {
		return lname;
	}

	/**
	 * 返回对象定义名
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 取对象ID
	 * 
	 * @return
	 */
	public String getId() {
		return objectId;
	}

	/**
	 * 取对象ID
	 * 
	 * @return
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * 取对象物理名
	 * 
	 * @return
	 */
	public String getPname() {
		return pname;
	}

	/**
	 * 取得该表的主键列数组
	 * 
	 * @return MetaColumn[]
	 */
	public MetaColumn[] getPrimaryKeys() {
		// Double-checked lazy init locked on the column chain head. It throws if columns is null.
		// Because pmks is not volatile, other threads may not see the value right away. The cache
		// is never reset, so primary key flags changed afterwards are not reflected.
		if (pmks == null)
			synchronized (columns) {
				if (pmks == null) {
					ArrayList<MetaColumn> al = new ArrayList<MetaColumn>(5);
					for (MetaColumn mc = columns; mc != null; mc = mc.next())
						if (mc.isPrimaryKey() == true)
							al.add(mc);
					pmks = al.toArray(new MetaColumn[al.size()]);
				}
				return pmks;
			}
		return pmks;
	}

	/**
	 * 取主对象类型
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * 是否具备该表的全部列权限
	 * 
	 * @return
	 */
	public boolean isAuth() {
		return auth;
	}

	/**
	 * 重新构造
	 * 
	 * @param object_id
	 *            对象ID
	 * @param catalog
	 *            所在目录
	 * @param lname
	 *            逻辑名
	 * @param pname
	 *            物理名
	 * @param tid
	 *            对象类型
	 * @param dblink
	 *            所处连接
	 * @param auth
	 *            是否有全部列权限
	 * @param DBMSType
	 *            数据库类型
	 */
	protected void reloadParamter(String object_id, String catalog, String lname,
			String pname, int tid, String dblink, boolean auth, int DBMSType) {
		objectId = object_id;
		this.auth = auth;
		this.lname = lname;
		this.pname = pname;
		this.type = tid;
		this.dblink = dblink;
		DBType = DBMSType;
		// The name is derived from dblink and pname, so it must be assigned after both.
		this.name = MetaFactory.getFullName(dblink, pname);
		this.catalog = catalog;

		// Sync is enabled only around this notify and then disabled again, so this table is pushed
		// into the MetaFactory cache each time it is reloaded.
		MetaFactory.setCacheSyncDisable(false);
		MetaFactory.notifyCache(this);
		MetaFactory.setCacheSyncDisable(true);
	}

	/**
	 * 构造用
	 * 
	 * @param columnCount
	 *            列数量
	 */
	protected void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * 内部用构造函数
	 * 
	 * @param columns
	 *            所有列的链表头
	 */
	protected void setColumns(MetaColumn columns) {
		// The count is kept separately through setColumnCount and must be kept equal to the chain
		// length for getColumnArray.
		this.columns = columns;
	}

}
